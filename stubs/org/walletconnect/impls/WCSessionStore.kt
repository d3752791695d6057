// Stand-in for the WalletConnect v1 client: where sessions are kept between runs.
package org.walletconnect.impls

import com.squareup.moshi.Types
import java.io.File
import org.walletconnect.Session

interface WCSessionStore {
    fun load(id: String): State?
    fun store(id: String, state: State)
    fun remove(id: String)
    fun list(): List<State>

    data class State(
        val config: Session.Config,
        val clientId: String,
        val peerData: Session.PeerData?,
        val approvedAccounts: List<String>?,
        val chainId: Long?,
    )
}

/** Keeps the sessions, keyed by handshake topic, as one JSON object in the file. */
class FileWCSessionStore(private val file: File) : WCSessionStore {
    private val adapter = moshi.adapter<Map<String, WCSessionStore.State>>(
        Types.newParameterizedType(Map::class.java, String::class.java, WCSessionStore.State::class.java)
    )
    private val states = file.readText().takeIf { it.isNotBlank() }?.let { adapter.fromJson(it) }.orEmpty().toMutableMap()

    @Synchronized
    override fun load(id: String) = states[id]

    @Synchronized
    override fun store(id: String, state: WCSessionStore.State) {
        states[id] = state
        file.writeText(adapter.toJson(states))
    }

    @Synchronized
    override fun remove(id: String) {
        states.remove(id)
        file.writeText(adapter.toJson(states))
    }

    @Synchronized
    override fun list() = states.values.toList()
}
