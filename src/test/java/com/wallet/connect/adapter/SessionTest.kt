/*
 * Covers what an adapter does once it is connected: keeping its session on disk, ending it, and
 * signing messages, EIP-4361 logins and EIP-712 typed data. Each test first calls connect from
 * WalletTestBase to pair the wallet and get its address, then makes the call and awaits the
 * callback. Signatures are checked by recovering the signer, either through adapter.verify or, for
 * typed data, directly with web3j. A test therefore passes only if the wallet's key signed exactly
 * the bytes expected.
 */
package com.wallet.connect.adapter

import com.connect.common.ConnectManager
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.ChainType
import com.connect.common.model.ConnectError
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.utils.Numeric

class SessionTest : WalletTestBase() {
    /**
     * An address with no session, used wherever a test needs an account that the adapter must
     * refuse or not know.
     */
    private val other = "0x000000000000000000000000000000000000dEaD"

    @Test
    fun storedSessionOutlivesARestart() {
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        val account = adapter.getAccounts().single()
        assertEquals(address, account.address)
        assertEquals(wallet.name, account.name)
        assertEquals(listOf(adapter.icon), account.appLogos)
        assertTrue(adapter.connected(address))
        assertFalse(adapter.connected(other))
        // The session is stored per adapter name under the app's files directory, and the stored
        // file is expected to contain the connected address.
        val store = File(app.filesDir, "Particle/Connect/${adapter.name}/session_store.json")
        assertTrue(store.readText().contains(address))

        // A new instance has no in-memory state, so it can only find the session by loading that
        // file. Signing through it shows that the session was restored.
        val restarted = TrustConnectAdapter()
        val answer = Answer()
        restarted.signMessage(address, "after restart", answer)
        assertTrue(restarted.verify(address, answer.await(), "after restart"))
    }

    @Test
    fun disconnectEndsTheSession() {
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        val answer = Answer()
        adapter.disconnect(address, answer)
        // onDisconnected carries no value, so Answer records the DISCONNECTED constant for await
        // to see.
        assertEquals(DISCONNECTED, answer.await<String>())
        assertFalse(adapter.connected(address))
        assertTrue(adapter.getAccounts().isEmpty())
        // The wallet is expected to be told through a wc_sessionUpdate whose first parameter has
        // approved set to false. waitFor polls because that message arrives asynchronously.
        waitFor { wallet.received.any { it.first == "wc_sessionUpdate" && (it.second[0] as Map<*, *>)["approved"] == false } }

        val none = Answer()
        // An address with no session still gets onDisconnected, and gets it at once, because value
        // is read here without waiting.
        adapter.disconnect(other, none)
        assertEquals(DISCONNECTED, none.value)
    }

    @Test
    fun signMessageAndVerify() {
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        val answer = Answer()
        adapter.signMessage(address, "hello", answer)
        // Signing is expected to bring the wallet app forward, which here is Trust's package.
        assertEquals("com.wallet.crypto.trustapp", openedApp().`package`)
        val signature = answer.await<String>()
        assertTrue(adapter.verify(address, signature, "hello"))
        // verify recovers the signer from the signature, so another address or a changed message
        // must give false.
        assertFalse(adapter.verify(other, signature, "hello"))
        assertFalse(adapter.verify(address, signature, "hello!"))
    }

    @Test
    fun signMessageErrors() {
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        // The three checks are expected to answer synchronously. An unknown address gives
        // Unauthorized, a non-EVM chainType gives UnSupportChain, and a removed app gives
        // NotDetected.
        Answer().also { adapter.signMessage(other, "hello", it) }.assertError<ConnectError.Unauthorized>()
        ConnectManager.chainType = ChainType.Solana
        Answer().also { adapter.signMessage(address, "hello", it) }.assertError<ConnectError.UnSupportChain>()
        // chainType goes back to EVM so that the next call reaches the installed-app check instead
        // of failing on the chain again.
        ConnectManager.chainType = ChainType.EVM
        // deletePackage makes the package lookup fail while the session still exists.
        shadowOf(app.packageManager).deletePackage(adapter.mobileWallet.packageName)
        Answer().also { adapter.signMessage(address, "hello", it) }.assertError<ConnectError.NotDetected>()
    }

    @Test
    fun loginSignsTheEip4361Text() {
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        // The arguments follow the constructor's order: domain, address, statement, URI, version,
        // chain ID, nonce and issued-at.
        val message = Eip4361Message(
            "dapp.invalid", address, "Sign in to the dApp", "https://dapp.invalid", "1", 1, "32891756",
            "2026-12-15T08:00:00Z"
        )
        val answer = Answer()
        adapter.login(address, message, answer)
        // This is the text the wallet is expected to have signed: the header line, the address, a
        // blank line, the statement, a blank line, then the URI through Issued At fields, one per
        // line. trimIndent strips the source indentation.
        val text = """
            dapp.invalid wants you to sign in with your Ethereum account:
            $address

            Sign in to the dApp

            URI: https://dapp.invalid
            Version: 1
            Chain ID: 1
            Nonce: 32891756
            Issued At: 2026-12-15T08:00:00Z
        """.trimIndent()
        // verify against this plain text succeeds only if login had exactly these bytes signed.
        assertTrue(adapter.verify(address, answer.await(), text))
    }

    @Test
    fun signTypedDataSignsTheEip712Hash() {
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        val json = """{"types":{"EIP712Domain":[{"name":"name","type":"string"},{"name":"chainId","type":"uint256"}],
            "Mail":[{"name":"contents","type":"string"}]},"primaryType":"Mail",
            "domain":{"name":"Test","chainId":1},"message":{"contents":"Hello"}}"""
        val answer = Answer()
        // The typed data goes in as the hex of the JSON's UTF-8 bytes.
        adapter.signTypedData(address, Numeric.toHexString(json.toByteArray()), answer)
        val signature = Numeric.hexStringToByteArray(answer.await())
        // The 65-byte signature splits into r (bytes 0 to 31), s (bytes 32 to 63) and v (byte 64).
        // SignatureData takes them in the order v, r, s.
        val data = Sign.SignatureData(signature[64], signature.copyOfRange(0, 32), signature.copyOfRange(32, 64))
        // The key is recovered from the EIP-712 hash of the same JSON, so the wallet must have
        // signed the structured-data hash rather than the raw text.
        val key = Sign.signedMessageHashToKey(StructuredDataEncoder(json).hashStructuredData(), data)
        // Keys.getAddress gives lowercase hex without 0x, so this exact match expects the
        // connected address in lowercase.
        assertEquals(address, "0x" + Keys.getAddress(key))
    }
}
