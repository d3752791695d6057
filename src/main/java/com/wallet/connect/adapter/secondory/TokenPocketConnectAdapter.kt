/*
 * TokenPocket adapter, also built on BaseSecondoryWalletConnectAdapter. Its name and package come
 * from MobileWCWallet.tokenPocket, with a fixed icon image. getReadyState follows the same order
 * as the other adapters: first chain support, then the installed-app check.
 */
package com.wallet.connect.adapter.secondory

import com.connect.common.ConnectManager
import com.connect.common.model.WalletReadyState
import com.connect.common.utils.AppUtils
import com.wallet.connect.adapter.BaseSecondoryWalletConnectAdapter
import com.wallet.connect.adapter.model.MobileWCWallet

class TokenPocketConnectAdapter : BaseSecondoryWalletConnectAdapter() {
    override val name: String
        get() = MobileWCWallet.tokenPocket.name
    override val icon: String
        get() = "https://registry.walletconnect.com/v2/logo/md/f3119826-4ef5-4d31-4789-d4ae5c18e400"
    override val mobileWallet: MobileWCWallet
        get() = MobileWCWallet.tokenPocket
    val url: String
        get() = "https://tokenpocket.pro"
    /**
     * If ConnectManager.chainType is in supportChains, the result is Installed or NotDetected
     * depending on whether the TokenPocket package is found; any other chain gives Unsupported.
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
