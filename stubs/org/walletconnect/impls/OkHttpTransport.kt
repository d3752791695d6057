// Stand-in for the WalletConnect v1 client: its WebSocket link to the bridge. The system property
// walletconnect.bridge, when set, takes the place of the bridge that the session names.
package org.walletconnect.impls

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class OkHttpTransport(
    client: OkHttpClient,
    url: String,
    private val onPayload: (String) -> Unit,
    private val onError: (Throwable) -> Unit,
) : WebSocketListener() {

    /**
     * The socket opens as soon as the transport is built, where the library's OkHttpTransport
     * opens it only when connect() is called.
     */
    private val socket = client.newWebSocket(
        Request.Builder().url(System.getProperty("walletconnect.bridge") ?: url).build(), this
    )

    /** type is "sub" to receive what is published on the topic, "pub" to publish the payload. */
    fun send(topic: String, type: String, payload: String) {
        socket.send(jsonMap.toJson(mapOf("topic" to topic, "type" to type, "payload" to payload, "silent" to true)))
    }

    fun close() {
        socket.close(1000, null)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        onPayload(jsonMap.fromJson(text)!!["payload"] as String)
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        onError(t)
    }

    class Builder(private val client: OkHttpClient) {
        fun build(url: String, onPayload: (String) -> Unit, onError: (Throwable) -> Unit) =
            OkHttpTransport(client, url, onPayload, onError)
    }
}
