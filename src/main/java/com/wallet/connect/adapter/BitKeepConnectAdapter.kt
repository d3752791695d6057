/*
 * Describes the BitKeep wallet to the connect layer. It supplies a name and an icon, and its
 * MobileWCWallet entry gives the package name to look for. Its ready state depends on the current
 * chain type and on whether that app is installed.
 */
package com.wallet.connect.adapter

import com.connect.common.ConnectManager
import com.connect.common.model.WalletReadyState
import com.connect.common.utils.AppUtils
import com.wallet.connect.adapter.model.MobileWCWallet

class BitKeepConnectAdapter : BaseWalletConnectAdapter() {
    override val name: String
        get() = MobileWCWallet.bitKeep.name
    override val icon: String
        get() = "https://static.walletkit.example/wallet-icons/BitKeep.png"
    override val mobileWallet: MobileWCWallet
        get() = MobileWCWallet.bitKeep
    val url: String
        get() = "https://bitkeep.com"

    /**
     * The chain check comes first, so on an unsupported chain this returns Unsupported even if
     * BitKeep is installed; only a supported chain leads to the install lookup.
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
