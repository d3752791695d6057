// Stand-in for the SDK core that hosts the adapters: an EIP-4361 (Sign-In with Ethereum) message.
package com.connect.common.eip4361

import org.komputing.khex.extensions.toNoPrefixHexString

data class Eip4361Message(
    val domain: String,
    val address: String,
    val statement: String?,
    val uri: String,
    val version: String,
    val chainId: Long,
    val nonce: String,
    val issuedAt: String,
) {
    /** The message text as EIP-4361 lays it out, UTF-8 and hex-encoded with a 0x prefix. */
    fun toHex(): String {
        val text = "$domain wants you to sign in with your Ethereum account:\n$address\n\n" +
            (statement?.let { "$it\n" } ?: "") +
            "\nURI: $uri\nVersion: $version\nChain ID: $chainId\nNonce: $nonce\nIssued At: $issuedAt"
        return "0x" + text.toByteArray().toNoPrefixHexString()
    }
}
