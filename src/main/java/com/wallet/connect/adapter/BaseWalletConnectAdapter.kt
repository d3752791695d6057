/*
 * Connects a dApp to EVM wallets through the WalletConnect session library and exposes them
 * through IConnectAdapter. Session states persist in one JSON file per adapter name; each account
 * call looks up the stored state whose first approved account matches the address, rebuilds a
 * WCSession from it into the shared session field, and sends a JSON-RPC method call. It then opens
 * the configured wallet app by package so the user can approve. Replies are relayed to the
 * caller's callback inside ConnectScope. Connecting is two-phase: connect stores connectCallback
 * and offers a new session, and onStatus or onMethodCall later completes or fails it and clears
 * the field.
 */
package com.wallet.connect.adapter

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import com.connect.common.AddETHChainCallback
import com.connect.common.AddEthereumChainParameter
import com.connect.common.ConnectCallback
import com.connect.common.ConnectConfig
import com.connect.common.ConnectManager
import com.connect.common.DisconnectCallback
import com.connect.common.ErrorCallback
import com.connect.common.IConnectAdapter
import com.connect.common.NativeCurrency
import com.connect.common.RequestCallback
import com.connect.common.SignAllCallback
import com.connect.common.SignCallback
import com.connect.common.SwitchETHChainCallback
import com.connect.common.TransactionCallback
import com.connect.common.activeConnectSuccess
import com.connect.common.activeSignSuccess
import com.connect.common.eip4361.Eip4361Message
import com.connect.common.eip4361.Web3jSignatureVerifier
import com.connect.common.model.Account
import com.connect.common.model.ChainType
import com.connect.common.model.ConnectError
import com.connect.common.model.EIP1559TransactionData
import com.connect.common.model.EVMTransaction
import com.connect.common.model.EVMTransactionUtil
import com.connect.common.model.ITransactionData
import com.connect.common.model.LegacyTransactionData
import com.connect.common.provider.NetworkProvider
import com.connect.common.utils.AppUtils
import com.connect.common.utils.ConnectScope
import com.connect.common.utils.GsonUtils
import com.connect.common.utils.HexUtils
import com.particle.base.ChainInfo
import com.particle.base.getRpcUrl
import com.wallet.connect.adapter.model.Constants
import com.wallet.connect.adapter.model.MobileWCWallet
import java.io.File
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.komputing.khex.extensions.toNoPrefixHexString
import org.walletconnect.Session
import org.walletconnect.impls.FileWCSessionStore
import org.walletconnect.impls.MoshiPayloadAdapter
import org.walletconnect.impls.OkHttpTransport
import org.walletconnect.impls.WCSession
import org.walletconnect.impls.WCSessionStore
import org.walletconnect.nullOnThrow

/**
 * Subclasses supply name, icon and optionally mobileWallet. The adapter is its own
 * Session.Callback, so events from any session it has attached itself to arrive in onStatus and
 * onMethodCall.
 */
abstract class BaseWalletConnectAdapter : IConnectAdapter, Session.Callback {

    /**
     * With the default none value, openWalletApp launches nothing and reports success, so no call
     * fails with NotDetected.
     */
    open val mobileWallet: MobileWCWallet = MobileWCWallet.none

    /**
     * Lazy, so the directory and file are created on first use, when ConnectManager.context must
     * already be available.
     */
    private val storage by lazy {
        createSessionStore()
    }

    /**
     * The session last created or reused; initSession replaces it whenever a call names an address
     * that it does not hold, so every method works against this single field.
     */
    internal var session: Session? = null

    override val supportChains = listOf(ChainType.EVM)

    /**
     * Keeps each adapter's states in its own directory, keyed by name, so different wallets do not
     * share a store.
     */
    private fun createSessionStore(): WCSessionStore {
        val dir = File(ConnectManager.context.filesDir, "Particle/Connect/${name}/")
        if (!dir.isDirectory) {
            dir.mkdirs()
        }

        // createNewFile does nothing when the file already exists, so stored sessions survive
        // restarts.
        return FileWCSessionStore(
            File(
                dir,
                "session_store.json"
            ).apply { createNewFile() }
        )
    }

    private fun openWalletApp(uri: String? = null): Boolean {
        if (mobileWallet == MobileWCWallet.none) return true
        // the uri carries the session key, so it is not logged
        Log.d("WalletConnect", "openWalletApp")
        if (AppUtils.isAppInstalled(ConnectManager.context, mobileWallet.packageName)) {
            val intent = Intent(Intent.ACTION_VIEW)
            if (uri != null) {
                // The redirect URL is URL-encoded and joined with "&", so it extends the query
                // already present in the passed URI.
                intent.data = Uri.parse(uri + "&redirectUrl=" + Uri.encode(ConnectManager.redirectUrl))
            } else {
                intent.data = Uri.parse(mobileWallet.scheme + "://")
            }
            // NEW_TASK is required because startActivity is called on ConnectManager.context,
            // which need not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Pinning the package makes this wallet handle the intent instead of a chooser or
            // another app.
            intent.setPackage(mobileWallet.packageName)
            ConnectManager.context.startActivity(intent)
            return true
        }
        return false
    }

    /**
     * Runs in ConnectScope. It takes the first approved account as the connected address, and the
     * account's logo is this adapter's icon.
     */
    private fun connectSuccess(connectedChainId: Long?) {
        ConnectScope.launch {
            val address = session!!.approvedAccounts()!![0]
            activeConnectSuccess(this@BaseWalletConnectAdapter, address)
            (connectCallback as ConnectCallback).onConnected(
                Account(
                    address,
                    session?.peerMeta()?.name,
                    session?.peerMeta()?.url,
                    session?.peerMeta()?.description,
                    listOf(icon),
                    connectedChainId = connectedChainId
                )
            )
            // Clearing the callback keeps later Closed or Error statuses from giving the same
            // caller a second outcome.
            connectCallback = null
        }
    }

    /**
     * With no address, this is true when the live session has any approved account. With an
     * address, it is true when any approved account matches ignoring case, so "0xAbC" matches
     * "0xabc".
     */
    private fun checkSession(publicAddress: String? = null): Boolean {
        if (publicAddress == null) {
            return session?.approvedAccounts() != null && session?.approvedAccounts()
                ?.isNotEmpty() == true
        }
        return session?.approvedAccounts()?.let { accounts ->
            accounts.isNotEmpty() && accounts.map { it.uppercase() }.contains(publicAddress.uppercase())
        } == true
    }

    /**
     * Has three outcomes. With no address it always builds a fresh session, which connect relies
     * on. If the live session already holds the address, that session is reused. Otherwise it
     * rebuilds a session from the first stored state whose first approved account matches, or
     * returns null when none does.
     */
    private fun initSession(publicAddress: String? = null): Session? {
        if (publicAddress == null) {
            session = createSession()
            return session
        }

        if (checkSession(publicAddress)) {
            return session
        }

        var state: WCSessionStore.State? = null
        for (item in storage.list()) {
            if (item.approvedAccounts?.isNotEmpty() == true && item.approvedAccounts!![0].equals(
                    publicAddress,
                    ignoreCase = true
                )
            ) {
                state = item
                break
            }
        }

        if (state == null) {
            return null
        }
        // The previous session is closed before the shared field is replaced.
        session?.close()
        // Rebuilt from the stored config alone, with no peer meta passed in.
        session = WCSession(
            state.config, MoshiPayloadAdapter(), storage,
            OkHttpTransport.Builder(NetworkProvider.okHttpClient),
        )
        return session
    }

    /**
     * Consults only the persisted states, not the live session, and compares each state's first
     * approved account ignoring case.
     */
    private fun checkState(publicAddress: String): Boolean {
        for (item in storage.list()) {
            if (item.approvedAccounts?.isNotEmpty() == true && item.approvedAccounts!![0].equals(
                    publicAddress,
                    ignoreCase = true
                )
            ) {
                return true
            }
        }
        return false
    }

    private fun createSession(): Session {
        // nullOnThrow guards the access. Clearing callbacks detaches this adapter from the old
        // session, so its later events stop reaching onStatus.
        nullOnThrow { session }?.clearCallbacks()
        // 32 random bytes, hex-encoded without a prefix, give a 64-character symmetric key.
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }.toNoPrefixHexString()
        // A random UUID serves as the topic that identifies this new session on the bridge.
        val topic = UUID.randomUUID().toString()
        val config = Session.Config(topic, "https://bridge.walletconnect.org", key)
        // The peer meta built from dAppData is what the wallet shows the user about the requesting
        // dApp.
        return WCSession(
            config.toFullyQualifiedConfig(), MoshiPayloadAdapter(), storage,
            OkHttpTransport.Builder(NetworkProvider.okHttpClient),
            Session.PeerMeta(
                url = ConnectManager.dAppData.url,
                name = ConnectManager.dAppData.name,
                icons = listOf(ConnectManager.dAppData.icon)
            )
        )
    }

    /**
     * Lists stored sessions that have both peer data and at least one approved account, one each,
     * taking the first address; the logo is this adapter's icon, not the peer's.
     */
    override fun getAccounts(): List<Account> {
        return storage.list().filter { item -> (item.peerData != null && !item.approvedAccounts.isNullOrEmpty()) }
                .map {
                    Account(
                        address = it.approvedAccounts!![0],
                        name = it.peerData?.meta?.name,
                        appUrl = it.peerData?.meta?.url,
                        appDesc = it.peerData?.meta?.description,
                        appLogos = listOf(icon)
                    )
                }
    }

    /**
     * The callback is stored before the session exists, because approval arrives later through
     * onStatus rather than as a return value.
     */
    override fun <T : ConnectConfig> connect(
        config: T,
        callback: ConnectCallback,
    ) {
        connectCallback = callback
        // initSession with no address always creates a session, so the non-null assertion holds.
        initSession()!!.apply {
            addCallback (this@BaseWalletConnectAdapter)
            // Offers the session for ConnectManager.chainId. The wallet is then opened with this
            // session's WalletConnect URI so that it can join.
            offer(ConnectManager.chainId)
            if (!openWalletApp(config().toWCUri())) {
                // When the wallet app is missing, the caller gets NotDetected and the stored
                // callback is cleared, so later status events do not call it again.
                callback.onError(ConnectError.NotDetected())
                connectCallback = null
            }
        }
    }

    /**
     * An address with no stored state counts as already disconnected. Otherwise kill runs on IO
     * and the callback is invoked on Main.
     */
    override fun disconnect(publicAddress: String, callback: DisconnectCallback) {
        initSession(publicAddress)?.apply {
            ConnectScope.launch(Dispatchers.IO) {
                kill()
                withContext(Dispatchers.Main) {
                    callback.onDisconnected()
                }
            }
        } ?: run {
            callback.onDisconnected()
        }
    }

    /**
     * Checks only persisted state, so an address counts as connected after a restart without any
     * live session.
     */
    override fun connected(publicAddress: String) = checkState(publicAddress)

    override fun addEthereumChain(
        publicAddress: String,
        chainInfo: ChainInfo,
        callback: AddETHChainCallback,
    ) {
        // The chain id is written as hex, so 137 becomes "89" and is sent as "0x89". The chain
        // name doubles as the native currency name.
        val chainId = chainInfo.chainId.value().toString(16)
        addEthereumChain(
            publicAddress = publicAddress,
            addEthereumChainParameter = AddEthereumChainParameter(
                chainId = "0x$chainId",
                chainName = chainInfo.chainName.name(),
                nativeCurrency = NativeCurrency(
                    chainInfo.chainName.name(),
                    chainInfo.chainName.symbol,
                    chainInfo.decimals
                ),
                rpcUrls = listOf(chainInfo.getRpcUrl()),
                null,
            ),
            callback = callback,
        )
    }

    override fun addEthereumChain(
        publicAddress: String,
        addEthereumChainParameter: AddEthereumChainParameter,
        callback: AddETHChainCallback,
    ) {
        // Checks run in this order: chain type, then session, then wallet name. Each failure
        // reports its own error and returns before anything is sent.
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val session = initSession(publicAddress)
        if (session == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        // A wallet reporting no name passes. Any named wallet not matching one of the listed
        // names, compared ignoring case, gets UnSupportMethod.
        val walletName = session.peerMeta()?.name
        if (walletName != null
            && walletName.contains("metamask", true).not()
            && walletName.contains("imToken", true).not()
        ) {
            callback.onError(ConnectError.UnSupportMethod())
            return
        }
        try {
            // The current time in milliseconds serves as the JSON-RPC id. The reply handler hops
            // into ConnectScope before touching the callback.
            session.performMethodCall(
                Session.MethodCall.Custom(
                    System.currentTimeMillis(),
                    "wallet_addEthereumChain",
                    listOf(addEthereumChainParameter)
                )
            ) { response ->
                ConnectScope.launch {
                    if (response.error == null) {
                        callback.onAdded()
                    } else {
                        callback.onError(
                            ConnectError.Custom(
                                response.error!!.code,
                                response.error!!.message
                            )
                        )
                    }
                }
            }
            // The call is queued before the wallet is opened, so the request is already pending
            // when the user reaches the app.
            if (!openWalletApp()) {
                callback.onError(ConnectError.NotDetected())
            }
        } catch (t: Exception) {
            callback.onError(ConnectError.System(t))
        }
    }

    override fun request(
        publicAddress: String,
        method: String,
        params: List<Any>?,
        callback: RequestCallback,
    ) {
        // Forwards any method and params unchanged, after the same chain and session checks as the
        // other calls.
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val session = initSession(publicAddress)
        if (session == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        try {
            session.performMethodCall(
                Session.MethodCall.Custom(
                    System.currentTimeMillis(),
                    method,
                    params
                )
            ) { response ->
                ConnectScope.launch {
                    if (response.error == null) {
                        // The result is turned into a string whatever its JSON type. A success
                        // with no result throws on the assertion.
                        callback.onRequestCallback(response.result!!.toString())
                    } else {
                        callback.onError(
                            ConnectError.Custom(
                                response.error!!.code,
                                response.error!!.message
                            )
                        )
                    }
                }
            }
            // Only methods listed in Constants.signerMethods open the wallet; other methods are
            // sent without bringing the app forward.
            if (Constants.signerMethods.contains(method)) {
                if (!openWalletApp()) {
                    callback.onError(ConnectError.NotDetected())
                }
            }
        } catch (t: Exception) {
            callback.onError(ConnectError.System(t))
        }
    }

    override fun switchEthereumChain(
        publicAddress: String,
        chainId: Long,
        callback: SwitchETHChainCallback,
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val session = initSession(publicAddress)
        if (session == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        val walletName = session.peerMeta()?.name
        // Uses the same name filter as addEthereumChain, plus one more accepted name.
        if (walletName != null
            && walletName.contains("metamask", true).not()
            && walletName.contains("imToken", true).not()
            && walletName.contains("particle", true).not()
        ) {
            callback.onError(ConnectError.UnSupportMethod())
            return
        }
        try {
            session.performMethodCall(
                Session.MethodCall.Custom(
                    System.currentTimeMillis(),
                    "wallet_switchEthereumChain",
                    listOf(mapOf("chainId" to "0x${chainId.toString(16)}"))
                )
            ) { response ->
                ConnectScope.launch {
                    if (response.error == null) {
                        callback.onSwitched()
                    } else {
                        callback.onError(
                            ConnectError.Custom(
                                response.error!!.code,
                                response.error!!.message
                            )
                        )
                    }
                }
            }
            if (!openWalletApp()) {
                callback.onError(ConnectError.NotDetected())
            }
        } catch (t: Exception) {
            callback.onError(ConnectError.System(t))
        }
    }

    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: TransactionCallback,
    ) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }

        val session = initSession(publicAddress)
        if (session == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }

        // Only EVMTransaction values are accepted; anything else gets Params before any request is
        // built.
        if (transaction !is EVMTransaction) {
            callback.onError(ConnectError.Params())
            return
        }
        try {
            val txData = createTxData(transaction)
            // For type "0x2" EIP-1559 data, maxFeePerGas is also placed in gasPrice. Type is then
            // removed from the payload.
            if (txData.type == "0x2" && transaction is EIP1559TransactionData) {
                // gas_price => max_fee_per_gas
                txData.gasPrice = transaction.maxFeePerGas
            }
            txData.type = null

            // The chain id is lowercased with Locale.ROOT, so "0x1A" becomes "0x1a" whatever the
            // device locale.
            if (!TextUtils.isEmpty(txData.chainId)) {
                txData.chainId = txData.chainId?.lowercase(Locale.ROOT)
            }

            // nonce
            txData.nonce = null

            // the transaction's from must be the requesting address
            if (!txData.from.equals(publicAddress, ignoreCase = true)) {
                callback.onError(ConnectError.Unauthorized())
                return
            }

            // The logged JSON is the final payload after the changes above.
            Log.d("WalletConnect", "signAndSendTransaction: ${GsonUtils.toJson(txData)}")

            session.performMethodCall(
                Session.MethodCall.SendTransaction(
                    System.currentTimeMillis(),
                    txData,
                )
            ) { response ->
                ConnectScope.launch {
                    if (response.error == null) {
                        // Success is recorded via activeSignSuccess before the caller is told. A
                        // reply with no result reaches onTransaction as null.
                        activeSignSuccess(this@BaseWalletConnectAdapter, publicAddress)
                        callback.onTransaction(response.result?.toString())
                    } else {
                        callback.onError(
                            ConnectError.Custom(
                                response.error!!.code,
                                response.error!!.message
                            )
                        )
                    }
                }
            }
            if (!openWalletApp()) {
                callback.onError(ConnectError.NotDetected())
            }
        } catch (t: Exception) {
            callback.onError(ConnectError.System(t))
        }
    }

    /**
     * Expects hex, with or without a 0x prefix, of UTF-8 JSON. It decodes that into a transaction
     * object and reuses the typed overload.
     */
    override fun signAndSendTransaction(
        publicAddress: String,
        transaction: String,
        callback: TransactionCallback,
    ) {
        // decode hex string to transaction json
        val transactionData =
            HexUtils.decode(HexUtils.removePrefix(transaction)).toString(Charsets.UTF_8)
        signAndSendTransaction(
            publicAddress,
            EVMTransactionUtil.createTransactionWithJson(transactionData),
            callback
        )
    }

    /**
     * Open so subclasses can change the mapping. EIP-1559 data gets a null gasPrice plus the
     * priority and max fees; other data is cast to LegacyTransactionData and gets gasPrice with
     * null fees. A type that is neither throws ClassCastException, which the caller reports as
     * ConnectError.System.
     */
    internal open fun createTxData(transaction: ITransactionData): Session.TxData {
        return if (transaction is EIP1559TransactionData) {
            Session.TxData(
                transaction.from, transaction.to,
                transaction.nonce, null,
                transaction.gasLimit, transaction.value,
                transaction.data, transaction.type,
                transaction.maxPriorityFeePerGas, transaction.maxFeePerGas,
                transaction.chainId
            )
        } else {
            transaction as LegacyTransactionData
            Session.TxData(
                transaction.from, transaction.to,
                transaction.nonce, transaction.gasPrice,
                transaction.gasLimit, transaction.value,
                transaction.data, transaction.type,
                null, null,
                transaction.chainId
            )
        }
    }

    override fun signTransaction(
        publicAddress: String,
        transaction: ITransactionData,
        callback: SignCallback,
    ) {
        // Signing without sending is not offered over this session; all four sign-only variants
        // reject at once.
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signTransaction(
        publicAddress: String,
        transaction: String,
        callback: SignCallback,
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: List<ITransactionData>,
        callback: SignAllCallback,
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    override fun signAllTransactions(
        publicAddress: String,
        transactions: Array<String>,
        callback: SignAllCallback,
    ) {
        callback.onError(ConnectError.UnSupportMethod())
    }

    /**
     * Sends personal_sign with the message exactly as given. A success is recorded through
     * activeSignSuccess before onSigned.
     */
    override fun signMessage(publicAddress: String, message: String, callback: SignCallback) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }
        val session = initSession(publicAddress)
        if (session == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        try {
            session.performMethodCall(
                Session.MethodCall.PersonalSign(
                    System.currentTimeMillis(),
                    message,
                    publicAddress
                )
            ) { response ->
                ConnectScope.launch {
                    if (response.error == null) {
                        activeSignSuccess(this@BaseWalletConnectAdapter, publicAddress)
                        callback.onSigned(response.result!!.toString())
                    } else {
                        callback.onError(
                            ConnectError.Custom(
                                response.error!!.code,
                                response.error!!.message
                            )
                        )
                    }
                }
            }
            if (!openWalletApp()) {
                callback.onError(ConnectError.NotDetected())
            }
        } catch (t: Exception) {
            callback.onError(ConnectError.System(t))
        }
    }

    override fun login(publicAddress: String, message: Eip4361Message, callback: SignCallback) {
        // The EIP-4361 message is hex-encoded via toHex and then signed as a personal message.
        signMessage(publicAddress, message.toHex(), callback)
    }

    /**
     * Runs locally through the verifier and needs no session or wallet.
     */
    override fun verify(publicAddress: String, signedMessage: String, originalMessage: String) =
        Web3jSignatureVerifier.verifySignature(publicAddress, signedMessage, originalMessage)


    /**
     * data arrives as hex of UTF-8 JSON. It is decoded back to JSON text and sent after the
     * address as the eth_signTypedData_v4 params.
     */
    override fun signTypedData(publicAddress: String, data: String, callback: SignCallback) {
        if (!supportChains.contains(ConnectManager.chainType)) {
            callback.onError(ConnectError.UnSupportChain())
            return
        }

        val session = initSession(publicAddress)
        if (session == null) {
            callback.onError(ConnectError.Unauthorized())
            return
        }
        try {
            session.performMethodCall(
                Session.MethodCall.Custom(
                    System.currentTimeMillis(),
                    "eth_signTypedData_v4",
                    listOf(
                        publicAddress,
                        HexUtils.decode(HexUtils.removePrefix(data)).toString(Charsets.UTF_8)
                    )
                )
            ) { response ->
                ConnectScope.launch {
                    if (response.error == null) {
                        activeSignSuccess(this@BaseWalletConnectAdapter, publicAddress)
                        callback.onSigned(response.result!!.toString())
                    } else {
                        callback.onError(
                            ConnectError.Custom(
                                response.error!!.code,
                                response.error!!.message
                            )
                        )
                    }
                }
            }
            if (!openWalletApp()) {
                callback.onError(ConnectError.NotDetected())
            }
        } catch (t: Exception) {
            callback.onError(ConnectError.System(t))
        }
    }

    /**
     * Set only by connect, to a ConnectCallback, and cleared once an outcome is reported. Its
     * non-null value marks a connect as pending.
     */
    internal var connectCallback: ErrorCallback? = null

    override fun onStatus(status: Session.Status) {
        Log.d("WalletConnect", "onStatus: ${status}")
        // Approval completes a connect only if one is pending and the session reports at least one
        // approved account; otherwise it is ignored.
        if (status == Session.Status.Approved) {
            if (connectCallback is ConnectCallback && checkSession()) {
                connectSuccess(session!!.chainId)
            }
        } else if (status == Session.Status.Closed) {
            // A session closed while a connect is pending is reported as Rejected.
            if (connectCallback is ConnectCallback) {
                ConnectScope.launch {
                    connectCallback?.onError(ConnectError.Rejected())
                    connectCallback = null
                }
            }
        } else if (status is Session.Status.Error) {
            // Errors are reported to whatever callback is pending, without the type check the
            // other branches use.
            ConnectScope.launch {
                connectCallback?.onError(ConnectError.System(status.throwable))
                connectCallback = null
            }
        }
    }

    override fun onMethodCall(call: Session.MethodCall) {
        Log.d("WalletConnect", "onMethodCall: ${call}")
        // An error response that arrives during a pending connect fails it with the wallet's code
        // and message. Other calls are only logged.
        if (connectCallback is ConnectCallback && call is Session.MethodCall.Response && call.error != null) {
            ConnectScope.launch {
                connectCallback?.onError(
                    ConnectError.Custom(
                        call.error!!.code,
                        call.error!!.message
                    )
                )
                connectCallback = null
            }
        }
    }

}
