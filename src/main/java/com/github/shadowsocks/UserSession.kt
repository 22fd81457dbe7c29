/*
 * Keeps the login token, the user's name and expiry, and the cached node list as strings in one
 * private SharedPreferences file. Each value has a getter and a saver, and clear removes them all
 * at once.
 */
package com.github.shadowsocks

import android.content.Context
import android.content.SharedPreferences

/**
 * 登录会话：token、用户信息和节点缓存，保存在 SharedPreferences 中。
 * Nothing saved reads as "".
 */
object UserSession {

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("user_session", Context.MODE_PRIVATE)

    /**
     * Never returns null: a key that was never saved reads as empty.
     */
    private fun get(context: Context, key: String): String = prefs(context).getString(key, "") ?: ""

    private fun put(context: Context, vararg pairs: Pair<String, String>) {
        // All pairs go into one editor and are committed together by apply(), which writes to disk
        // in the background.
        prefs(context).edit().apply { pairs.forEach { putString(it.first, it.second) } }.apply()
    }

    fun getToken(context: Context) = get(context, "token")

    fun saveToken(context: Context, token: String) = put(context, "token" to token)

    fun getUserName(context: Context) = get(context, "user_name")

    fun getExpireAt(context: Context) = get(context, "expire_at")

    fun saveUser(context: Context, name: String, expireAt: String) =
        put(context, "user_name" to name, "expire_at" to expireAt)

    fun getServersJson(context: Context) = get(context, "servers_json")

    fun saveServersJson(context: Context, json: String) = put(context, "servers_json" to json)

    fun clear(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
