/*
 * Exercises the transaction and request paths of a connected adapter against the wallet. The
 * wallet records every JSON-RPC call it receives in wallet.received and every hash it returns in
 * wallet.sent. Sent hashes are compared with what the TransactionCallback reports, and the
 * recorded parameters show how the adapter lays out a transaction for the wallet. The remaining
 * tests cover the errors given at once, which methods open the wallet app, chain switching and
 * adding, and the sign-only methods.
 */
package com.wallet.connect.adapter

import com.connect.common.AddEthereumChainParameter
import com.connect.common.NativeCurrency
import com.connect.common.model.ConnectError
import com.connect.common.model.EIP1559TransactionData
import com.connect.common.model.ITransactionData
import com.connect.common.model.LegacyTransactionData
import com.particle.base.ChainId
import com.particle.base.ChainInfo
import com.particle.base.ChainName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.web3j.utils.Numeric

class TransactionTest : WalletTestBase() {
    /**
     * The recipient in every transaction. Used as a sender, it has no session.
     */
    private val to = "0x000000000000000000000000000000000000dEaD"

    /**
     * Legacy data with data left null and chainId 0x1. from is a parameter so that a test can pass
     * an address without a session.
     */
    private fun legacy(from: String) = LegacyTransactionData(from, to, "0x1", null, "0x5208", "0x3b9aca00", "0x1")

    /**
     * EIP-1559 data with 0x as empty calldata and distinct fee values, so the sent gasPrice shows
     * which fee the adapter forwarded.
     */
    private fun eip1559(from: String) =
        EIP1559TransactionData(from, to, "0x1", "0x", "0x5208", "0x3b9aca00", "0x77359400", "0x1")

    /** The hash that the adapter hands on, once the stand-in has signed and sent the transaction. */
    private fun hash(send: (Answer) -> Unit): String? = Answer().also(send).await()

    @Test
    fun sendsLegacyEip1559AndHexJsonTransactions() {
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        // The JSON carries maxFeePerGas, so EVMTransactionUtil reads it as EIP-1559 data rather
        // than legacy.
        val json = """{"from":"$address","to":"$to","value":"0x1","gasLimit":"0x5208","maxFeePerGas":"0x77359400"}"""
        // Each callback hash must equal the last hash the wallet recorded, which ties every
        // callback to its own send.
        assertEquals(hash { adapter.signAndSendTransaction(address, legacy(address), it) }, wallet.sent.last())
        assertEquals(hash { adapter.signAndSendTransaction(address, eip1559(address), it) }, wallet.sent.last())
        val hexJson = Numeric.toHexString(json.toByteArray())
        // The string overload takes the JSON hex-encoded, here from its UTF-8 bytes.
        assertEquals(hash { adapter.signAndSendTransaction(address, hexJson, it) }, wallet.sent.last())
        // Three sends must give exactly three hashes, so no send reached the wallet twice or was
        // skipped.
        assertEquals(3, wallet.sent.size)
        // Index 1 is the EIP-1559 send. The wallet is expected to receive maxFeePerGas as gasPrice
        // and no nonce, since the data gave none.
        val sent1559 = wallet.received.filter { it.first == "eth_sendTransaction" }[1].second[0] as Map<*, *>
        assertEquals("0x77359400", sent1559["gasPrice"])
        assertNull(sent1559["nonce"])
    }

    @Test
    fun particleLaysOutItsOwnFields() {
        val adapter = ParticleWalletConnectAdapter()
        val address = connect(adapter)
        // Particle's wallet is expected to get gas from gasLimit and gasPrice from maxFeePerGas,
        // with no maxFeePerGas key left.
        assertEquals(hash { adapter.signAndSendTransaction(address, eip1559(address), it) }, wallet.sent.single())
        val sent = wallet.received.last().second[0] as Map<*, *>
        assertEquals("0x77359400", sent["gasPrice"])
        assertEquals("0x5208", sent["gas"])
        assertNull(sent["maxFeePerGas"])
    }

    @Test
    fun transactionErrors() {
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        // The from field names an address without a session, even though publicAddress has one.
        // Unauthorized is expected at once.
        Answer().also { adapter.signAndSendTransaction(address, legacy(to), it) }.assertError<ConnectError.Unauthorized>()
        // This transaction data is neither legacy nor EIP-1559, and Params is expected at once.
        Answer().also { adapter.signAndSendTransaction(address, object : ITransactionData {}, it) }
            .assertError<ConnectError.Params>()
    }

    @Test
    fun requestOpensTheWalletOnlyForSignerMethods() {
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        // eth_chainId is expected to be answered as 0x1 without starting any activity. openedApp
        // returning null shows that no wallet was opened.
        val chainId = Answer().also { adapter.request(address, "eth_chainId", null, it) }
        assertEquals("0x1", chainId.await())
        assertNull(openedApp())

        // personal_sign takes the message as hex (here the bytes of "hi"), then the address. It is
        // expected to open the wallet app.
        val signed = Answer().also { adapter.request(address, "personal_sign", listOf("0x6869", address), it) }
        assertTrue(adapter.verify(address, signed.await(), "hi"))
        assertEquals(adapter.mobileWallet.packageName, openedApp().`package`)

        val unknown = Answer().also { adapter.request(address, "eth_unknown", listOf(), it) }
        // -32601 is JSON-RPC's method-not-found code. The wallet's error is expected to come back
        // as Custom, with its code and message unchanged.
        val error = unknown.await<ConnectError>() as ConnectError.Custom
        assertEquals(-32601, error.code)
        assertEquals("Method not found: eth_unknown", error.message)
    }

    @Test
    fun switchAndAddChainOnlyForKnownWallets() {
        // Chain 137 is expected to reach the wallet as 0x89, its hex form (8 × 16 + 9).
        val chain = ChainInfo(ChainId(137), ChainName("Polygon", "POL"), 18, "https://polygon.invalid")
        val parameter = AddEthereumChainParameter("0xa", "Optimism", NativeCurrency("Ether", "ETH", 18), listOf("https://op.invalid"), null)
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        // For the Trust session, both calls are expected to fail at once with UnSupportMethod.
        Answer().also { adapter.switchEthereumChain(address, 137, it) }.assertError<ConnectError.UnSupportMethod>()
        Answer().also { adapter.addEthereumChain(address, chain, it) }.assertError<ConnectError.UnSupportMethod>()

        // Once the wallet reports this changed name, the ImTokenConnectAdapter session is expected
        // to allow switching and adding chains.
        wallet.name = "MetaMask stand-in"
        val metamask = ImTokenConnectAdapter()
        val account = connect(metamask)
        assertEquals(SWITCHED, Answer().also { metamask.switchEthereumChain(account, 137, it) }.await<String>())
        // The wallet's own chain id shows that the switch reached it, not just the callback.
        assertEquals(137L, wallet.chainId)
        assertEquals(ADDED, Answer().also { metamask.addEthereumChain(account, chain, it) }.await<String>())
        assertEquals(ADDED, Answer().also { metamask.addEthereumChain(account, parameter, it) }.await<String>())
        // Both overloads are expected to send wallet_addEthereumChain. The ChainInfo overload
        // turns 137 into 0x89 and its single URL into rpcUrls, while the parameter overload passes
        // 0xa as given.
        val added = wallet.received.filter { it.first == "wallet_addEthereumChain" }.map { it.second[0] as Map<*, *> }
        assertEquals(listOf("0x89", "0xa"), added.map { it["chainId"] })
        assertEquals(listOf("https://polygon.invalid"), added[0]["rpcUrls"])
    }

    @Test
    fun signOnlyIsNotSupported() {
        val adapter = TrustConnectAdapter()
        val address = connect(adapter)
        // All four sign-only overloads, object and string alike, are expected to refuse at once
        // with UnSupportMethod.
        Answer().also { adapter.signTransaction(address, legacy(address), it) }.assertError<ConnectError.UnSupportMethod>()
        Answer().also { adapter.signTransaction(address, "0x7b7d", it) }.assertError<ConnectError.UnSupportMethod>()
        Answer().also { adapter.signAllTransactions(address, listOf(legacy(address)), it) }
            .assertError<ConnectError.UnSupportMethod>()
        Answer().also { adapter.signAllTransactions(address, arrayOf("0x7b7d"), it) }
            .assertError<ConnectError.UnSupportMethod>()
    }
}
