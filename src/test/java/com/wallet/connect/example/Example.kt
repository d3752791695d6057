/*
 * Shows the minimum a host sets up before using an adapter. It starts the wallet and points the
 * walletconnect.bridge property at it, fills in ConnectManager's context, dApp data and redirect
 * URL, and installs the wallet's package. It then connects with TrustConnectAdapter, passes the
 * deep link it opened to wallet.pair, and waits for the account. Only then does it sign a message
 * with that account's address and verify it. Each step waits with waitFor, because the callbacks
 * run on the main looper only when it is idled.
 */
package com.wallet.connect.example

import android.content.pm.PackageInfo
import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.SignCallback
import com.connect.common.model.Account
import com.connect.common.model.ConnectError
import com.connect.common.model.DAppMetadata
import com.wallet.connect.adapter.TrustConnectAdapter
import com.wallet.connect.adapter.WalletTestBase.Companion.waitFor
import com.wallet.connect.adapter.model.MobileWCWallet
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.walletconnect.standin.StandInWallet

/**
 * The host app's part, under Robolectric: it connects through TrustConnectAdapter to the stand-in
 * wallet, signs a message and prints what came back.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun main() {
        val wallet = StandInWallet()
        System.setProperty("walletconnect.bridge", wallet.start())

        val app = RuntimeEnvironment.getApplication()
        ConnectManager.context = app
        ConnectManager.dAppData = DAppMetadata("Example dApp", "https://example.invalid/icon.png", "https://example.invalid")
        ConnectManager.redirectUrl = "example://wallet"
        // Without this installed package, the adapter would answer NotDetected and open no link.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = MobileWCWallet.trust.packageName })

        val adapter = TrustConnectAdapter()
        var account: Account? = null
        adapter.connect(ConnectConfig(), object : ConnectCallback {
            override fun onConnected(connected: Account) { account = connected }
            // Throwing from onError turns any error into a test failure.
            override fun onError(error: ConnectError) = throw IllegalStateException(error.message)
        })
        // The wallet app opens the deep link that the adapter started.
        wallet.pair(shadowOf(app).nextStartedActivity.dataString!!)
        // account is set on the main looper, which waitFor idles.
        waitFor { account != null }
        println("account: $account")

        var signature: String? = null
        adapter.signMessage(account!!.address, MESSAGE, object : SignCallback {
            override fun onSigned(signed: String) { signature = signed }
            override fun onError(error: ConnectError) = throw IllegalStateException(error.message)
        })
        waitFor { signature != null }
        println("signature: $signature")
        // verify checks the signature locally against the same address and text.
        println("verified: ${adapter.verify(account!!.address, signature!!, MESSAGE)}")
        wallet.stop()
    }

    private companion object {
        const val MESSAGE = "Hello from the example dApp"
    }
}
