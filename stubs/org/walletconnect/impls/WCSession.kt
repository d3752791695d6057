// Stand-in for the WalletConnect v1 client: the dApp side of a session. It subscribes to its own id
// on the bridge, offers the session on the handshake topic, and once the wallet approves, sends
// JSON-RPC calls to the wallet's id and hands the answers to the callbacks. A session that the store
// holds under the handshake topic is taken up again as it was stored.
package org.walletconnect.impls

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.walletconnect.Session
import org.walletconnect.nullOnThrow

class WCSession(
    private val config: Session.Config,
    private val payloadAdapter: MoshiPayloadAdapter,
    private val sessionStore: WCSessionStore,
    transportBuilder: OkHttpTransport.Builder,
    private val clientMeta: Session.PeerMeta = Session.PeerMeta(),
) : Session {
    private val stored = sessionStore.load(config.handshakeTopic)
    private val clientId = stored?.clientId ?: UUID.randomUUID().toString()
    private var peer = stored?.peerData
    private var accounts = stored?.approvedAccounts
    override var chainId = stored?.chainId
        private set

    private val callbacks = CopyOnWriteArrayList<Session.Callback>()
    private val pending = ConcurrentHashMap<Long, (Session.MethodCall.Response) -> Unit>()
    private val transport = transportBuilder.build(config.bridge, ::receive) { status(Session.Status.Error(it)) }

    /**
     * The session subscribes as soon as it is built, where the library's WCSession connects and
     * subscribes only when init() is called.
     */
    init {
        transport.send(clientId, "sub", "")
    }

    override fun config() = config

    override fun approvedAccounts() = accounts

    override fun peerMeta() = peer?.meta

    override fun addCallback(callback: Session.Callback) {
        callbacks.add(callback)
    }

    override fun clearCallbacks() = callbacks.clear()

    override fun offer(chainId: Long) {
        val id = System.currentTimeMillis()
        pending[id] = { response ->
            val answer = response.result as? Map<*, *>
            if (answer?.get("approved") == true) {
                peer = Session.PeerData(
                    answer["peerId"] as String,
                    moshi.adapter(Session.PeerMeta::class.java).fromJsonValue(answer["peerMeta"])
                )
                accounts = (answer["accounts"] as List<*>).map { it as String }
                this.chainId = (answer["chainId"] as? Number)?.toLong() ?: chainId
                sessionStore.store(
                    config.handshakeTopic,
                    WCSessionStore.State(config, clientId, peer, accounts, this.chainId)
                )
                status(Session.Status.Approved)
            } else {
                status(Session.Status.Closed)
            }
        }
        val request = mapOf("peerId" to clientId, "peerMeta" to clientMeta, "chainId" to chainId)
        publish(config.handshakeTopic, rpc(id, "wc_sessionRequest", listOf(request)))
    }

    override fun performMethodCall(
        call: Session.MethodCall,
        callback: ((Session.MethodCall.Response) -> Unit)?,
    ) {
        val peerId = peer?.id ?: throw IllegalStateException("No approved session")
        callback?.let { pending[call.id] = it }
        publish(
            peerId, when (call) {
                is Session.MethodCall.Custom -> rpc(call.id, call.method, call.params ?: emptyList<Any>())
                is Session.MethodCall.SendTransaction -> rpc(call.id, "eth_sendTransaction", listOf(call.transaction))
                is Session.MethodCall.PersonalSign -> rpc(call.id, "personal_sign", listOf(call.message, call.address))
                is Session.MethodCall.Response ->
                    mapOf("id" to call.id, "jsonrpc" to "2.0", "result" to call.result, "error" to call.error)
            }
        )
    }

    override fun kill() {
        peer?.let {
            publish(it.id, rpc(System.currentTimeMillis(), "wc_sessionUpdate", listOf(mapOf("approved" to false))))
        }
        end()
    }

    override fun close() = transport.close()

    private fun end() {
        sessionStore.remove(config.handshakeTopic)
        accounts = null
        status(Session.Status.Closed)
        transport.close()
    }

    private fun status(status: Session.Status) = callbacks.forEach { it.onStatus(status) }

    private fun rpc(id: Long, method: String, params: List<*>) =
        mapOf("id" to id, "jsonrpc" to "2.0", "method" to method, "params" to params)

    private fun publish(topic: String, rpc: Map<String, Any?>) =
        transport.send(topic, "pub", payloadAdapter.prepare(rpc, config.key))

    private fun receive(payload: String) {
        val rpc = nullOnThrow { payloadAdapter.parse(payload, config.key) } ?: return
        val id = (rpc["id"] as? Number)?.toLong() ?: 0L
        val method = rpc["method"] as? String
        val params = rpc["params"] as? List<*>
        if (method == null) {
            val error = (rpc["error"] as? Map<*, *>)?.let {
                Session.Error((it["code"] as Number).toInt(), it["message"] as String)
            }
            val response = Session.MethodCall.Response(id, rpc["result"], error)
            pending.remove(id)?.invoke(response)
            callbacks.forEach { it.onMethodCall(response) }
        } else if (method == "wc_sessionUpdate" && (params?.firstOrNull() as? Map<*, *>)?.get("approved") == false) {
            end()
        } else {
            callbacks.forEach { it.onMethodCall(Session.MethodCall.Custom(id, method, params)) }
        }
    }
}
