// Stand-in for the SDK core that hosts the adapters: its app check, coroutine scope, JSON and hex helpers.
package com.connect.common.utils

import android.content.Context
import android.content.pm.PackageManager
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

object AppUtils {
    fun isAppInstalled(context: Context, packageName: String) = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/** Runs the adapters' callbacks on the main thread. */
object ConnectScope : CoroutineScope by MainScope()

object GsonUtils {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    fun <T> fromJson(json: String, type: Class<T>): T = gson.fromJson(json, type)
}

object HexUtils {
    fun removePrefix(hex: String) = hex.removePrefix("0x")

    fun decode(hex: String) = hex.hexToByteArray()
}
