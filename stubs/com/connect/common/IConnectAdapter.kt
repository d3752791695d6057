// Stand-in for the SDK core that hosts the adapters: the adapter contract, as the adapters implement it.
package com.connect.common

import com.connect.common.eip4361.Eip4361Message
import com.connect.common.model.Account
import com.connect.common.model.ChainType
import com.connect.common.model.ITransactionData
import com.connect.common.model.WalletReadyState
import com.particle.base.ChainInfo

/** What a host passes to connect; the wallet adapters here need nothing from it. */
open class ConnectConfig

interface IConnectAdapter {
    val name: String
    val icon: String
    val supportChains: List<ChainType>

    fun getReadyState(): WalletReadyState
    fun getAccounts(): List<Account>
    fun <T : ConnectConfig> connect(config: T, callback: ConnectCallback)
    fun disconnect(publicAddress: String, callback: DisconnectCallback)
    fun connected(publicAddress: String): Boolean
    fun addEthereumChain(publicAddress: String, chainInfo: ChainInfo, callback: AddETHChainCallback)
    fun addEthereumChain(
        publicAddress: String,
        addEthereumChainParameter: AddEthereumChainParameter,
        callback: AddETHChainCallback,
    )
    fun request(publicAddress: String, method: String, params: List<Any>?, callback: RequestCallback)
    fun switchEthereumChain(publicAddress: String, chainId: Long, callback: SwitchETHChainCallback)
    fun signAndSendTransaction(publicAddress: String, transaction: ITransactionData, callback: TransactionCallback)
    fun signAndSendTransaction(publicAddress: String, transaction: String, callback: TransactionCallback)
    fun signTransaction(publicAddress: String, transaction: ITransactionData, callback: SignCallback)
    fun signTransaction(publicAddress: String, transaction: String, callback: SignCallback)
    fun signAllTransactions(publicAddress: String, transactions: List<ITransactionData>, callback: SignAllCallback)
    fun signAllTransactions(publicAddress: String, transactions: Array<String>, callback: SignAllCallback)
    fun signMessage(publicAddress: String, message: String, callback: SignCallback)
    fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback)
    fun verify(publicAddress: String, signedMessage: String, originalMessage: String): Boolean
    fun signTypedData(publicAddress: String, data: String, callback: SignCallback)
}
