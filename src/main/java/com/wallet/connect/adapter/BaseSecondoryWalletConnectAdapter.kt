package com.wallet.connect.adapter

/**
 * Base of the adapters in secondory/; they reach their wallets the same way as the main adapters.
 */
abstract class BaseSecondoryWalletConnectAdapter : BaseWalletConnectAdapter()
