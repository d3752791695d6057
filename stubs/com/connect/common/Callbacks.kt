// Stand-in for the SDK core that hosts the adapters: the callbacks through which adapters answer a host.
package com.connect.common

import com.connect.common.model.Account
import com.connect.common.model.ConnectError

interface ErrorCallback {
    fun onError(error: ConnectError)
}

interface ConnectCallback : ErrorCallback {
    fun onConnected(account: Account)
}

interface DisconnectCallback {
    fun onDisconnected()
}

interface SignCallback : ErrorCallback {
    fun onSigned(signature: String)
}

interface SignAllCallback : ErrorCallback

interface TransactionCallback : ErrorCallback {
    fun onTransaction(transactionId: String?)
}

interface RequestCallback : ErrorCallback {
    fun onRequestCallback(data: String)
}

interface SwitchETHChainCallback : ErrorCallback {
    fun onSwitched()
}

interface AddETHChainCallback : ErrorCallback {
    fun onAdded()
}
