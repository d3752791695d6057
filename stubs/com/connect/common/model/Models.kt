// Stand-in for the SDK core that hosts the adapters: its account, chain, state and error models.
package com.connect.common.model

data class DAppMetadata(val name: String, val icon: String, val url: String)

data class Account(
    val address: String,
    val name: String?,
    val appUrl: String?,
    val appDesc: String?,
    val appLogos: List<String>?,
    val connectedChainId: Long? = null,
)

enum class ChainType { EVM, Solana }

enum class WalletReadyState { Installed, NotDetected, Loadable, Unsupported }

/** Codes follow EIP-1193 and JSON-RPC where they have one; Custom carries the wallet's own. */
sealed class ConnectError(val code: Int, val message: String) {
    class NotDetected : ConnectError(-1, "Wallet app not installed")
    class Rejected : ConnectError(4001, "User rejected the request")
    class Unauthorized : ConnectError(4100, "No session for this address")
    class UnSupportMethod : ConnectError(4200, "Method not supported by this wallet")
    class UnSupportChain : ConnectError(4901, "Chain not supported by this adapter")
    class Params : ConnectError(-32602, "Invalid params")
    class System(val throwable: Throwable) : ConnectError(-32603, throwable.toString())
    class Custom(code: Int, message: String) : ConnectError(code, message)
}
