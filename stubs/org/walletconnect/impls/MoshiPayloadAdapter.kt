// Stand-in for the WalletConnect v1 client: the encrypted payload of a bridge message. The JSON-RPC
// text is AES-256-CBC encrypted under the session key with a random iv, and HMAC-SHA256 under the
// same key covers the encrypted data followed by the iv; all three travel in hex.
package org.walletconnect.impls

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.komputing.khex.extensions.toNoPrefixHexString

internal val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()

internal val jsonMap: JsonAdapter<Map<String, Any?>> =
    moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

/**
 * This adapter takes and gives the JSON-RPC call as a plain map and is built without a Moshi
 * instance, where the library's MoshiPayloadAdapter is given a Moshi instance and works with
 * Session.MethodCall objects.
 */
class MoshiPayloadAdapter {

    fun prepare(rpc: Map<String, Any?>, key: String): String {
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val data = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(jsonMap.toJson(rpc).toByteArray())
        return jsonMap.toJson(
            mapOf(
                "data" to data.toNoPrefixHexString(),
                "hmac" to hmac(key, data + iv).toNoPrefixHexString(),
                "iv" to iv.toNoPrefixHexString(),
            )
        )
    }

    fun parse(payload: String, key: String): Map<String, Any?> {
        val fields = jsonMap.fromJson(payload)!!
        val data = (fields["data"] as String).hexToByteArray()
        val iv = (fields["iv"] as String).hexToByteArray()
        require(hmac(key, data + iv).contentEquals((fields["hmac"] as String).hexToByteArray())) {
            "Invalid HMAC"
        }
        return jsonMap.fromJson(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(data).decodeToString())!!
    }

    private fun cipher(mode: Int, key: String, iv: ByteArray) = Cipher.getInstance("AES/CBC/PKCS5Padding")
        .apply { init(mode, SecretKeySpec(key.hexToByteArray(), "AES"), IvParameterSpec(iv)) }

    private fun hmac(key: String, bytes: ByteArray) = Mac.getInstance("HmacSHA256")
        .apply { init(SecretKeySpec(key.hexToByteArray(), "HmacSHA256")) }.doFinal(bytes)
}
