/*
 * Registers Trust Wallet with the connect layer. Its name and package come from
 * MobileWCWallet.trust, and its icon is a fixed image. Readiness depends on support for the
 * current chain and on whether the Trust package is installed.
 */
package com.wallet.connect.adapter

import com.connect.common.ConnectManager
import com.connect.common.model.WalletReadyState
import com.connect.common.utils.AppUtils
import com.wallet.connect.adapter.model.MobileWCWallet

class TrustConnectAdapter : BaseWalletConnectAdapter() {
    override val name: String
        get() = MobileWCWallet.trust.name

    override val icon: String
        get() = "https://static.walletkit.example/wallet-icons/Trust.png"

    override val mobileWallet: MobileWCWallet
        get() = MobileWCWallet.trust


    val url: String
        get() = "https://trustwallet.com"

    /**
     * Returns Installed or NotDetected only when ConnectManager.chainType is in supportChains; any
     * other chain gives Unsupported.
     */
    override fun getReadyState(): WalletReadyState {
        return if (supportChains.contains(ConnectManager.chainType)) {
            if (AppUtils.isAppInstalled(ConnectManager.context, mobileWallet.packageName)) {
                WalletReadyState.Installed
            } else {
                WalletReadyState.NotDetected
            }
        } else {
            WalletReadyState.Unsupported
        }
    }

}
