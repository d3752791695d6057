// Stand-in for the SDK core that hosts the adapters: what a host sets up before it calls them, the
// parameters of wallet_addEthereumChain, and the analytics reports (a plain stand-in that reports
// nowhere, as the maker's analytics service can't be had here).
package com.connect.common

import android.content.Context
import com.connect.common.model.ChainType
import com.connect.common.model.DAppMetadata

object ConnectManager {
    lateinit var context: Context
    lateinit var dAppData: DAppMetadata
    var chainType = ChainType.EVM
    var chainId = 1L
    var redirectUrl = ""
}

data class NativeCurrency(val name: String, val symbol: String, val decimals: Int)

data class AddEthereumChainParameter(
    val chainId: String,
    val chainName: String,
    val nativeCurrency: NativeCurrency,
    val rpcUrls: List<String>,
    val blockExplorerUrls: List<String>?,
)

fun activeConnectSuccess(adapter: IConnectAdapter, address: String) {}

fun activeSignSuccess(adapter: IConnectAdapter, address: String) {}
