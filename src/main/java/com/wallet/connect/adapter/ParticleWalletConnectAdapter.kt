/*
 * Adapter for the Particle wallet over WalletConnect. Like the other adapters, it reports
 * readiness from chain support and the installed package. It also overrides createTxData, which
 * turns either transaction model into the Session.TxData sent through the session.
 */
package com.wallet.connect.adapter

import com.connect.common.ConnectManager
import com.connect.common.model.EIP1559TransactionData
import com.connect.common.model.ITransactionData
import com.connect.common.model.LegacyTransactionData
import com.connect.common.model.WalletReadyState
import com.connect.common.utils.AppUtils
import com.wallet.connect.adapter.model.MobileWCWallet
import org.walletconnect.Session

class ParticleWalletConnectAdapter : BaseWalletConnectAdapter() {
    override val name: String
        get() = MobileWCWallet.particleWalletConnect.name
    override val icon: String
        get() = "https://connect.walletkit.example/icons/512.png"
    override val mobileWallet: MobileWCWallet
        get() = MobileWCWallet.particleWalletConnect
    val url: String
        get() = "https://walletkit.example"
    /**
     * Returns Unsupported without checking the device when the current chain is missing from
     * supportChains; otherwise the result depends only on whether the package is installed.
     */
    override fun getReadyState(): WalletReadyState {
        return if (supportChains.contains(ConnectManager.chainType)) {
            if (AppUtils.isAppInstalled(
                    ConnectManager.context,
                    mobileWallet.packageName
                )
            ) {
                WalletReadyState.Installed
            } else {
                WalletReadyState.NotDetected
            }
        } else {
            WalletReadyState.Unsupported
        }
    }

    /**
     * Both branches fill the same argument positions, leaving the slots passed as null empty and
     * always forwarding from, to, nonce, value, data, chainId and gasLimit.
     */
    override fun createTxData(transaction: ITransactionData): Session.TxData {
        // Any input that is not EIP1559TransactionData must be LegacyTransactionData, or the cast
        // in the else branch throws ClassCastException.
        return if (transaction is EIP1559TransactionData) {
            transaction.run {
                // For an EIP-1559 transaction, maxFeePerGas goes into the fourth position, where
                // the legacy branch puts gasPrice.
                Session.TxData(
                    from, to, nonce, maxFeePerGas, null, value, data, null,
                    null, null, chainId, gasLimit
                )
            }
        } else {
            (transaction as LegacyTransactionData).run {
                // A legacy transaction puts its gasPrice in that same fourth position.
                Session.TxData(
                    from, to, nonce, gasPrice, null,
                    value, data, null, null, null, chainId, gasLimit
                )
            }
        }
    }
}
