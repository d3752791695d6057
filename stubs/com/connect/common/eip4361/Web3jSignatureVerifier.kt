// Stand-in for the SDK core that hosts the adapters: the local check of a personal_sign signature.
package com.connect.common.eip4361

import org.web3j.crypto.Keys
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

object Web3jSignatureVerifier {
    /** True when the EIP-191 signature of the message's UTF-8 bytes recovers to the address. */
    fun verifySignature(address: String, signature: String, message: String): Boolean {
        val bytes = Numeric.hexStringToByteArray(signature)
        if (bytes.size != 65) return false
        val v = bytes[64].let { if (it < 27) (it + 27).toByte() else it }
        val data = Sign.SignatureData(v, bytes.copyOfRange(0, 32), bytes.copyOfRange(32, 64))
        val key = runCatching { Sign.signedPrefixedMessageToKey(message.toByteArray(), data) }.getOrNull()
        return key != null && "0x${Keys.getAddress(key)}".equals(address, ignoreCase = true)
    }
}
