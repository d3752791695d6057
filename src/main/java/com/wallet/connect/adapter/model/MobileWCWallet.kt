/*
 * Holds a fixed table of wallet apps as shared instances in the companion. Each entry pairs an
 * app's Android package with a display name and a scheme. The tests install that package and
 * expect it as the package of the intent an adapter starts.
 */
package com.wallet.connect.adapter.model

/**
 * A wallet app that an adapter opens: its display name, its Android package and its deep-link
 * scheme. none stands for no app, as WalletConnectAdapter uses it.
 */
class MobileWCWallet(val name: String, val packageName: String, val scheme: String) {
    /**
     * The tests expect the seven app entries to give seven distinct package names.
     */
    companion object {
        val none = MobileWCWallet("", "", "")
        val bitKeep = MobileWCWallet("BitKeep", "com.bitkeep.wallet", "bitkeep")
        val imToken = MobileWCWallet("imToken", "im.token.app", "imtokenv2")
        val particleWalletConnect = MobileWCWallet("ParticleWallet", "network.particle.wallet", "particlewallet")
        val rainbow = MobileWCWallet("Rainbow", "me.rainbow", "rainbow")
        val trust = MobileWCWallet("Trust", "com.wallet.crypto.trustapp", "trust")
        val alpha = MobileWCWallet("AlphaWallet", "io.stormbird.wallet", "awallet")
        val tokenPocket = MobileWCWallet("TokenPocket", "vip.mytokenpocket", "tpoutside")
    }
}
