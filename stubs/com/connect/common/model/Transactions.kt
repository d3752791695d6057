// Stand-in for the SDK core that hosts the adapters: transaction data, and its reading from JSON.
package com.connect.common.model

import com.connect.common.utils.GsonUtils
import com.google.gson.JsonParser

interface ITransactionData

sealed class EVMTransaction : ITransactionData

/** Quantities are hex strings, such as "0x5208". */
data class LegacyTransactionData(
    val from: String? = null,
    val to: String? = null,
    val value: String? = null,
    val data: String? = null,
    val gasLimit: String? = null,
    val gasPrice: String? = null,
    val chainId: String? = null,
    val nonce: String? = null,
    val type: String = "0x0",
) : EVMTransaction()

data class EIP1559TransactionData(
    val from: String? = null,
    val to: String? = null,
    val value: String? = null,
    val data: String? = null,
    val gasLimit: String? = null,
    val maxPriorityFeePerGas: String? = null,
    val maxFeePerGas: String? = null,
    val chainId: String? = null,
    val nonce: String? = null,
    val type: String = "0x2",
) : EVMTransaction()

object EVMTransactionUtil {
    /** JSON that carries maxFeePerGas is EIP-1559 data; any other is legacy. */
    fun createTransactionWithJson(json: String): EVMTransaction =
        if (JsonParser.parseString(json).asJsonObject.has("maxFeePerGas")) {
            GsonUtils.fromJson(json, EIP1559TransactionData::class.java)
        } else {
            GsonUtils.fromJson(json, LegacyTransactionData::class.java)
        }
}
