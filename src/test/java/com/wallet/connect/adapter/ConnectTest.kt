/*
 * Checks how the wallet adapters report readiness and how they connect, driving each one through
 * the wallet from WalletTestBase. A connect call is expected to start a view intent aimed at the
 * wallet's package, carrying a wc: pairing link. The test hands that link to wallet.pair, which
 * acts as the wallet app, and then waits on the Answer for the Account or the error. The readiness
 * checks rely on setUp putting chainType back to EVM before every test, because ConnectManager is
 * one shared object.
 */
package com.wallet.connect.adapter

import android.content.Intent
import android.net.Uri
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.model.Account
import com.connect.common.model.ChainType
import com.connect.common.model.ConnectError
import com.connect.common.model.WalletReadyState
import com.wallet.connect.adapter.secondory.AlphaWalletConnectAdapter
import com.wallet.connect.adapter.secondory.TokenPocketConnectAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectTest : WalletTestBase() {

    @Test
    fun readyStateFollowsInstallAndChainType() {
        // One adapter for each listed wallet app, including the two from secondory.
        val apps = listOf(
            TrustConnectAdapter(), RainbowConnectAdapter(), ImTokenConnectAdapter(), BitKeepConnectAdapter(),
            ParticleWalletConnectAdapter(), AlphaWalletConnectAdapter(), TokenPocketConnectAdapter(),
        )
        // This guards the install loop below: if two adapters shared a package, installing one
        // would also make the other look installed.
        assertEquals(7, apps.map { it.mobileWallet.packageName }.toSet().size)
        // Before any install, the package lookup fails and each adapter is expected to report
        // NotDetected. The adapter name is the assertion message, so a failure shows which adapter
        // broke.
        apps.forEach { assertEquals(it.name, WalletReadyState.NotDetected, it.getReadyState()) }
        apps.forEach { install(it.mobileWallet.packageName) }
        apps.forEach { assertEquals(it.name, WalletReadyState.Installed, it.getReadyState()) }
        // chainType is global state. With Solana set, the same installed apps are expected to
        // report Unsupported.
        ConnectManager.chainType = ChainType.Solana
        apps.forEach { assertEquals(it.name, WalletReadyState.Unsupported, it.getReadyState()) }
        // The generic WalletConnectAdapter is expected to report Loadable even with chainType
        // still Solana, since nothing resets it until the next setUp.
        assertEquals(WalletReadyState.Loadable, WalletConnectAdapter().getReadyState())
    }

    @Test
    fun connectOpensWalletAndGetsApprovedAccount() {
        val adapter = TrustConnectAdapter()
        install(adapter.mobileWallet.packageName)
        val answer = Answer()
        adapter.connect(ConnectConfig(), answer)

        // openedApp takes the intent from Robolectric's queue of started activities, so this is
        // the deep link that connect started.
        val intent = openedApp()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("com.wallet.crypto.trustapp", intent.`package`)
        val link = intent.dataString!!
        // The link must look like a pairing link with a key. The whole link is the failure
        // message.
        assertTrue(link, link.startsWith("wc:") && link.contains("&key="))
        // redirectUrl comes from setUp. Uri.encode escapes its ':' and '/' characters, so the link
        // is expected to end with &redirectUrl=dapp%3A%2F%2Fback.
        assertTrue(link, link.endsWith("&redirectUrl=" + Uri.encode("dapp://back")))

        // The wallet approves by default, so pairing should produce the Account asynchronously.
        // await idles the main looper until the Account arrives.
        wallet.pair(link)
        val account = answer.await<Account>()
        // The addresses are compared ignoring case, so a checksummed form and a lowercase form of
        // the same address still match.
        assertTrue(account.address.equals(wallet.address, ignoreCase = true))
        assertEquals(wallet.name, account.name)
        assertEquals(listOf(adapter.icon), account.appLogos)
        assertEquals(1L, account.connectedChainId)
    }

    @Test
    fun connectFailures() {
        // Without an install, connect is expected to fail at once. assertError reads the value
        // without waiting.
        val missing = Answer()
        TrustConnectAdapter().connect(ConnectConfig(), missing)
        missing.assertError<ConnectError.NotDetected>()

        // From here on, the wallet declines every pairing, which the adapter is expected to turn
        // into Rejected.
        wallet.approve = false
        val adapter = RainbowConnectAdapter()
        install(adapter.mobileWallet.packageName)
        val declined = Answer()
        adapter.connect(ConnectConfig(), declined)
        wallet.pair(openedApp().dataString!!)
        assertTrue(declined.await<ConnectError>() is ConnectError.Rejected)

        // With the bridge server stopped, the reused adapter can't reach it and is expected to
        // report a System error.
        wallet.stop()
        val noBridge = Answer()
        adapter.connect(ConnectConfig(), noBridge)
        assertTrue(noBridge.await<ConnectError>() is ConnectError.System)
    }

    @Test
    fun qrCodeUriPairsAWalletElsewhere() {
        val adapter = WalletConnectAdapter()
        // qrCodeUri is null until connect has created a pairing.
        assertNull(adapter.qrCodeUri())
        val answer = Answer()
        adapter.connect(ConnectConfig(), answer)
        // The generic adapter opens no app, so its link is passed to the wallet directly, as if
        // scanned.
        assertNull(openedApp())
        wallet.pair(adapter.qrCodeUri()!!)
        assertTrue(answer.await<Account>().address.equals(wallet.address, ignoreCase = true))
    }
}
