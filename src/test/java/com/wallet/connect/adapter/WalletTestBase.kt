/*
 * Gives each test a fresh wallet and a Robolectric app, and holds the helpers that drive an
 * adapter through them. setUp must run before any adapter call. It starts the wallet, sets the
 * walletconnect.bridge system property to the value start returns, and resets the shared
 * ConnectManager object, whose fields would otherwise carry over from an earlier test. Callbacks
 * are run on the main thread, so Answer records the result and waitFor idles the main looper while
 * polling for it. tearDown stops the wallet so that it doesn't outlive the test.
 */
package com.wallet.connect.adapter

import android.content.pm.PackageInfo
import android.os.Looper
import com.connect.common.AddETHChainCallback
import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DisconnectCallback
import com.connect.common.RequestCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.SwitchETHChainCallback
import com.connect.common.TransactionCallback
import com.connect.common.model.Account
import com.connect.common.model.ChainType
import com.connect.common.model.ConnectError
import com.connect.common.model.DAppMetadata
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.walletconnect.standin.StandInWallet

/** Sets ConnectManager up as a host does, with the stand-in wallet as bridge and wallet app. */
@RunWith(RobolectricTestRunner::class)
abstract class WalletTestBase {
    /**
     * The Robolectric application, used as ConnectManager.context and for its package manager,
     * files directory and started activities.
     */
    val app = RuntimeEnvironment.getApplication()
    val wallet = StandInWallet()

    @Before
    fun setUp() {
        // Set before any adapter in the test is created.
        System.setProperty("walletconnect.bridge", wallet.start())
        ConnectManager.context = app
        ConnectManager.dAppData = DAppMetadata("Test dApp", "https://dapp.invalid/icon.png", "https://dapp.invalid")
        // Reset for every test, because some tests switch chainType to Solana.
        ConnectManager.chainType = ChainType.EVM
        ConnectManager.redirectUrl = "dapp://back"
    }

    @After
    fun tearDown() = wallet.stop()

    /**
     * Registers the package with Robolectric's package manager, so a getPackageInfo lookup for it
     * succeeds.
     */
    fun install(packageName: String) =
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName })

    /** The intent that the adapter started last, or null. */
    fun openedApp() = shadowOf(app).nextStartedActivity

    /** Connects through the adapter's wallet app, which pairs from the deep link; gives the address. */
    fun connect(adapter: BaseWalletConnectAdapter = TrustConnectAdapter()): String {
        // The app must be installed first, or connect answers NotDetected and opens no link.
        install(adapter.mobileWallet.packageName)
        val result = Answer()
        adapter.connect(ConnectConfig(), result)
        // Taking the started intent also removes it from Robolectric's queue, so a later openedApp
        // in the test sees only newer intents.
        wallet.pair(openedApp().dataString!!)
        return result.await<Account>().address
    }

    /** Records the one answer that an adapter gives through any of its callbacks. */
    class Answer : ConnectCallback, DisconnectCallback, SignCallback, SignAllCallback, TransactionCallback,
        RequestCallback, SwitchETHChainCallback, AddETHChainCallback {
        @Volatile
        var value: Any? = null

        override fun onError(error: ConnectError) { value = error }
        override fun onConnected(account: Account) { value = account }
        /**
         * Callbacks with no payload record a constant, because await treats null as no answer yet.
         */
        override fun onDisconnected() { value = DISCONNECTED }
        override fun onSigned(signature: String) { value = signature }
        /**
         * A null transactionId leaves value null, so await keeps polling until waitFor gives up.
         */
        override fun onTransaction(transactionId: String?) { value = transactionId }
        override fun onRequestCallback(data: String) { value = data }
        override fun onSwitched() { value = SWITCHED }
        override fun onAdded() { value = ADDED }

        /**
         * The cast is unchecked, so asking for the wrong type fails only where the caller uses the
         * result. An error answer can come back as T.
         */
        fun <T> await(): T {
            waitFor { value != null }
            @Suppress("UNCHECKED_CAST")
            return value as T
        }

        /** Asserts that the answer, given at once, is that error. */
        inline fun <reified T : ConnectError> assertError() = assertEquals(T::class, value!!::class)
    }

    companion object {
        /** Runs the main looper until done, as the app's main thread would. */
        fun waitFor(done: () -> Boolean) {
            // At most 1000 rounds of idling plus a 10 ms sleep (about ten seconds) before the
            // AssertionError.
            repeat(1000) {
                if (done()) return
                // Robolectric runs main-looper tasks only when the looper is idled, so callbacks
                // posted there would never run without this.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            throw AssertionError("no answer")
        }

        const val DISCONNECTED = "disconnected"
        const val SWITCHED = "switched"
        const val ADDED = "added"
    }
}
