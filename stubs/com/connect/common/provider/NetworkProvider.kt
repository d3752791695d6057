// Stand-in for the SDK core that hosts the adapters: the HTTP client that it shares.
package com.connect.common.provider

import okhttp3.OkHttpClient

object NetworkProvider {
    val okHttpClient by lazy { OkHttpClient() }
}
