// Stand-in for the WalletConnect bridge server and a wallet app on the other side of it, for the
// example and the tests. It serves a bridge on 127.0.0.1 that hands each published message to the
// sockets subscribed to its topic, holding it until one subscribes. For the sessions that it pairs
// with from a wc: URI it answers as a wallet holding a web3j key: it approves the session (or, with
// approve off, declines it) and signs and "sends" whatever it is asked, without asking anyone. It
// reaches no chain: a sent transaction is signed and its hash returned.
package org.walletconnect.standin

import java.math.BigInteger
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.walletconnect.impls.MoshiPayloadAdapter
import org.walletconnect.impls.jsonMap
import org.web3j.crypto.Credentials
import org.web3j.crypto.Hash
import org.web3j.crypto.Keys
import org.web3j.crypto.RawTransaction
import org.web3j.crypto.Sign
import org.web3j.crypto.StructuredDataEncoder
import org.web3j.crypto.TransactionEncoder
import org.web3j.utils.Numeric

class StandInWallet(var name: String = "Stand-in Wallet") {
    private val credentials = Credentials.create(Keys.createEcKeyPair())
    val address: String get() = credentials.address
    var approve = true
    var chainId = 1L

    /** Each JSON-RPC call that reached the wallet, as method and params, in order. */
    val received = CopyOnWriteArrayList<Pair<String, List<*>>>()

    /** The hashes of the transactions that the wallet signed and sent, in order. */
    val sent = CopyOnWriteArrayList<String>()

    private class Link(val key: String, var dApp: String? = null)

    private val payloads = MoshiPayloadAdapter()
    private val links = HashMap<String, Link>()
    private val subscribers = HashMap<String, MutableSet<WebSocket>>()
    private val held = HashMap<String, MutableList<String>>()
    private val started = CountDownLatch(1)

    private val server = object : WebSocketServer(InetSocketAddress("127.0.0.1", 0)) {
        override fun onMessage(conn: WebSocket, message: String) = route(conn, message)
        override fun onStart() = started.countDown()
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}
        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {}
        override fun onError(conn: WebSocket?, ex: Exception) {}
    }

    /** Starts the bridge and gives its address, for the system property walletconnect.bridge. */
    fun start(): String {
        server.start()
        started.await()
        return "http://127.0.0.1:${server.port}"
    }

    fun stop() = server.stop()

    /** Pairs with the session that a wc: URI offers, as a wallet does when it opens the URI. */
    @Synchronized
    fun pair(uri: String) {
        val topic = uri.removePrefix("wc:").substringBefore("@")
        val query = uri.substringAfter("?").split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
        links[topic] = Link(query.getValue("key"))
        held.remove(topic)?.forEach { route(null, it) }
    }

    @Synchronized
    private fun route(from: WebSocket?, frame: String) {
        val message = jsonMap.fromJson(frame)!!
        val topic = message["topic"] as String
        val link = links[topic]
        val open = subscribers[topic]?.filter { it.isOpen }.orEmpty()
        when {
            message["type"] == "sub" -> {
                subscribers.getOrPut(topic) { mutableSetOf() }.add(from!!)
                held.remove(topic)?.forEach { from.send(it) }
            }
            link != null -> answer(link, payloads.parse(message["payload"] as String, link.key))
            open.isEmpty() -> held.getOrPut(topic) { mutableListOf() }.add(frame)
            else -> open.forEach { it.send(frame) }
        }
    }

    private fun answer(link: Link, call: Map<String, Any?>) {
        val method = call["method"] as? String ?: return
        val params = call["params"] as List<*>
        received.add(method to params)
        val reply = mutableMapOf<String, Any?>("id" to call["id"], "jsonrpc" to "2.0")
        try {
            reply["result"] = when (method) {
                "wc_sessionRequest" -> approveSession(link, params[0] as Map<*, *>)
                "wc_sessionUpdate" -> return
                else -> call(method, params)
            }
        } catch (e: UnsupportedOperationException) {
            reply["error"] = mapOf("code" to -32601, "message" to "Method not found: $method")
        }
        route(null, jsonMap.toJson(mapOf("topic" to link.dApp, "type" to "pub", "payload" to payloads.prepare(reply, link.key))))
    }

    private fun approveSession(link: Link, request: Map<*, *>): Map<String, Any?> {
        link.dApp = request["peerId"] as String
        if (!approve) return mapOf("approved" to false)
        val walletId = UUID.randomUUID().toString()
        links[walletId] = link
        return mapOf(
            "approved" to true,
            "chainId" to chainId,
            "accounts" to listOf(address),
            "peerId" to walletId,
            "peerMeta" to mapOf("name" to name, "url" to "https://wallet.invalid", "description" to "Stand-in wallet"),
        )
    }

    private fun call(method: String, params: List<*>): Any? = when (method) {
        "personal_sign" -> {
            val message = params[0] as String
            val bytes = if (message.matches(Regex("0x([0-9a-fA-F]{2})*"))) Numeric.hexStringToByteArray(message) else message.toByteArray()
            signature(Sign.signPrefixedMessage(bytes, credentials.ecKeyPair))
        }
        "eth_signTypedData_v4" -> signature(
            Sign.signMessage(StructuredDataEncoder(params[1] as String).hashStructuredData(), credentials.ecKeyPair, false)
        )
        "eth_sendTransaction" -> send(params[0] as Map<*, *>)
        "wallet_switchEthereumChain" -> {
            // Any chain is switched to, where a wallet refuses to switch to a chain it has not
            // added.
            chainId = quantity((params[0] as Map<*, *>)["chainId"])!!.toLong()
            null
        }
        "wallet_addEthereumChain" -> null
        "eth_chainId" -> "0x" + chainId.toString(16)
        else -> throw UnsupportedOperationException(method)
    }

    /** Signs an EIP-1559 transaction when it carries maxFeePerGas, else a legacy one. */
    private fun send(tx: Map<*, *>): String {
        // The nonce is the count of transactions that this wallet has signed, where a wallet takes
        // the account's nonce from the chain.
        val nonce = BigInteger.valueOf(sent.size.toLong())
        // A missing gas limit becomes 21000, and a missing gasPrice below becomes zero, where a
        // wallet estimates these values from the chain.
        val gas = quantity(tx["gasLimit"]) ?: quantity(tx["gas"]) ?: BigInteger.valueOf(21000)
        val value = quantity(tx["value"]) ?: BigInteger.ZERO
        val to = tx["to"] as String?
        val data = tx["data"] as String? ?: ""
        val chain = quantity(tx["chainId"])?.toLong() ?: chainId
        val maxFee = quantity(tx["maxFeePerGas"])
        val signed = if (maxFee != null) {
            val tip = quantity(tx["maxPriorityFeePerGas"]) ?: maxFee
            TransactionEncoder.signMessage(
                RawTransaction.createTransaction(chain, nonce, gas, to, value, data, tip, maxFee), credentials
            )
        } else {
            val raw = RawTransaction.createTransaction(nonce, quantity(tx["gasPrice"]) ?: BigInteger.ZERO, gas, to, value, data)
            TransactionEncoder.signMessage(raw, chain, credentials)
        }
        return Numeric.toHexString(Hash.sha3(signed)).also { sent.add(it) }
    }

    /** A quantity as hex with 0x, or as decimal. */
    private fun quantity(value: Any?) = (value as String?)?.let {
        if (it.startsWith("0x")) BigInteger(it.substring(2), 16) else BigInteger(it)
    }

    private fun signature(data: Sign.SignatureData) = Numeric.toHexString(data.r + data.s + data.v)
}
