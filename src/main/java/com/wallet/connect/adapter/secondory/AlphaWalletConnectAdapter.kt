/*
 * AlphaWallet adapter built on BaseSecondoryWalletConnectAdapter rather than the base class the
 * other adapters use. It takes its name and package from MobileWCWallet.alpha and uses a fixed
 * icon image. Readiness depends on the current chain and on whether the app is installed.
 */
package com.wallet.connect.adapter.secondory

import com.connect.common.ConnectManager
import com.connect.common.model.WalletReadyState
import com.connect.common.utils.AppUtils
import com.wallet.connect.adapter.BaseSecondoryWalletConnectAdapter
import com.wallet.connect.adapter.model.MobileWCWallet

class AlphaWalletConnectAdapter : BaseSecondoryWalletConnectAdapter() {
    override val name: String
        get() = MobileWCWallet.alpha.name
    override val icon: String
        get() = "https://registry.walletconnect.com/v2/logo/md/5b1cddfb-056e-4e78-029a-54de5d70c500"
    override val mobileWallet: MobileWCWallet
        get() = MobileWCWallet.alpha
    val url: String
        get() = "https://alphawallet.com"

    /**
     * Only a chain in supportChains leads to the package lookup; otherwise the result is
     * Unsupported, even when AlphaWallet is on the device.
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
