/*
 * Generic WalletConnect adapter that is not bound to one wallet app. Readiness depends only on EVM
 * support. Once a session exists, qrCodeUri turns its configuration into the connection URI
 * another device can scan.
 */
package com.wallet.connect.adapter

import com.connect.common.model.ChainType
import com.connect.common.model.WalletReadyState

class WalletConnectAdapter: BaseWalletConnectAdapter() {
    override val name: String
        get() = "WalletConnect"
    override val icon: String
        get() = "https://static.walletkit.example/wallet-icons/WalletConnect.png"
    val url: String
        get() = "https://walletconnect.com"
    /**
     * It never checks the device for an installed app and never uses the current chain: Loadable
     * whenever EVM is in supportChains, otherwise Unsupported.
     */
    override fun getReadyState(): WalletReadyState {
        return if (supportChains.contains(ChainType.EVM)) WalletReadyState.Loadable else WalletReadyState.Unsupported
    }

    /**
     * Copies the session into a local so one value is used for both checks, and returns null until
     * the session and its config both exist.
     */
    fun qrCodeUri(): String? {
        val session = session
        val fullyQualifiedConfig = session?.config()
        return if (session != null && fullyQualifiedConfig != null) {
            fullyQualifiedConfig.toWCUri()
        } else {
            null
        }
    }

}
