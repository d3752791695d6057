/*
 * Lists, as one read-only list, the JSON-RPC method names for sending and signing transactions,
 * signing data, switching or adding chains, and watching assets.
 */
package com.wallet.connect.adapter.model

object Constants {
    val signerMethods = listOf(
        "eth_sendTransaction",
        "eth_signTransaction",
        "eth_signTypedData",
        "eth_signTypedData_v1",
        "eth_signTypedData_v3",
        "eth_signTypedData_v4",
        "personal_sign",
        "eth_sign",
        "wallet_switchEthereumChain",
        "wallet_addEthereumChain",
        "wallet_watchAsset"
    )
}
