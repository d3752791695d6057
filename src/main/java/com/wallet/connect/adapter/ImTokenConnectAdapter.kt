/*
 * Describes the imToken wallet for the connect layer, using the MobileWCWallet.imToken entry for
 * both its name and the package checked on the device. Readiness combines support for the active
 * chain type with whether that package is installed.
 */
package com.wallet.connect.adapter

import com.connect.common.ConnectManager
import com.connect.common.model.WalletReadyState
import com.connect.common.utils.AppUtils
import com.wallet.connect.adapter.model.MobileWCWallet

class ImTokenConnectAdapter: BaseWalletConnectAdapter() {
    override val name: String
        get() = MobileWCWallet.imToken.name
    override val icon: String
        get() = "https://static.walletkit.example/wallet-icons/ImToken.png"
    override val mobileWallet: MobileWCWallet
        get() = MobileWCWallet.imToken
    val url: String
        get() = "https://token.im"

    /**
     * There are three outcomes: Unsupported when the current chain is not in supportChains,
     * Installed when the package is found, and NotDetected when it is not.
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
