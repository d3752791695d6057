// Stand-in for the WalletConnect v1 client, which no registry here serves, in the form the adapters
// call it: a dApp-side session on a bridge.
package org.walletconnect

import java.net.URLEncoder

fun <T> nullOnThrow(block: () -> T): T? = try {
    block()
} catch (e: Exception) {
    null
}

interface Session {
    /** The chain that the wallet approved, null before approval. */
    val chainId: Long?

    fun config(): Config
    fun offer(chainId: Long)
    fun approvedAccounts(): List<String>?
    fun peerMeta(): PeerMeta?
    fun performMethodCall(call: MethodCall, callback: ((MethodCall.Response) -> Unit)? = null)
    fun addCallback(callback: Callback)
    fun clearCallbacks()

    /** Ends the session: the wallet is told and the stored session goes. */
    fun kill()

    /** Leaves the bridge; the stored session stays. */
    fun close()

    interface Callback {
        fun onStatus(status: Status)
        fun onMethodCall(call: MethodCall)
    }

    data class Config(val handshakeTopic: String, val bridge: String, val key: String) {
        fun toFullyQualifiedConfig() = this

        fun toWCUri() = "wc:$handshakeTopic@1?bridge=${URLEncoder.encode(bridge, "UTF-8")}&key=$key"
    }

    data class PeerMeta(
        val url: String? = null,
        val name: String? = null,
        val description: String? = null,
        val icons: List<String>? = null,
    )

    data class PeerData(val id: String, val meta: PeerMeta?)

    data class Error(val code: Int, val message: String)

    data class TxData(
        val from: String?,
        val to: String?,
        var nonce: String?,
        var gasPrice: String?,
        val gasLimit: String?,
        val value: String?,
        val data: String?,
        var type: String?,
        val maxPriorityFeePerGas: String?,
        val maxFeePerGas: String?,
        var chainId: String?,
        val gas: String? = null,
    )

    /**
     * Only approval, closing and errors are reported here; the library's Status also has Connected
     * and Disconnected for the state of the bridge link.
     */
    sealed class Status {
        object Approved : Status()
        object Closed : Status()
        class Error(val throwable: Throwable) : Status()
    }

    sealed class MethodCall(val id: Long) {
        class Custom(id: Long, val method: String, val params: List<*>?) : MethodCall(id)
        class SendTransaction(id: Long, val transaction: TxData) : MethodCall(id)
        class PersonalSign(id: Long, val message: String, val address: String) : MethodCall(id)
        class Response(id: Long, val result: Any?, val error: Error? = null) : MethodCall(id)
    }
}
