// Stand-in for the maker's base module: a chain as the adapters read it.
package com.particle.base

class ChainId(private val id: Long) {
    fun value() = id
}

class ChainName(private val chainName: String, val symbol: String) {
    fun name() = chainName
}

data class ChainInfo(val chainId: ChainId, val chainName: ChainName, val decimals: Int, val rpcUrl: String)

fun ChainInfo.getRpcUrl() = rpcUrl
