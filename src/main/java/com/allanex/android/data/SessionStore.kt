package com.allanex.android.data

import android.content.Context
import java.util.UUID

/**
 * The signed-in session, the preferences and the backup switches, kept in SharedPreferences so
 * they survive restarts. clear() ends the session only; preferences and switches stay.
 */
class SessionStore(context: Context) {
    private val preferences = context.applicationContext.getSharedPreferences("allanex-session", Context.MODE_PRIVATE)

    fun token(): String? = preferences.getString("token", null)

    fun saveToken(token: String) = preferences.edit().putString("token", token).apply()

    fun clear() = preferences.edit().remove("token").remove("accountId").apply()

    /** The API's base address, without a trailing slash. */
    var apiBase: String
        get() = preferences.getString("apiBase", null) ?: "https://storage.example"
        set(value) = preferences.edit().putString("apiBase", value).apply()

    var accountId: String?
        get() = preferences.getString("accountId", null)
        set(value) = preferences.edit().putString("accountId", value).apply()

    /** Made once per installation. */
    val deviceId: String
        get() = preferences.getString("deviceId", null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString("deviceId", it).apply() }

    val channel: String
        get() = preferences.getString("channel", null) ?: "stable"

    var locale: String
        get() = preferences.getString("locale", null) ?: "en"
        set(value) = preferences.edit().putString("locale", value).apply()

    var theme: String
        get() = preferences.getString("theme", null) ?: "system"
        set(value) = preferences.edit().putString("theme", value).apply()

    var currency: String
        get() = preferences.getString("currency", null) ?: "EUR"
        set(value) = preferences.edit().putString("currency", value).apply()

    var backupEnabled: Boolean
        get() = preferences.getBoolean("backupEnabled", false)
        set(value) = preferences.edit().putBoolean("backupEnabled", value).apply()

    var wifiOnly: Boolean
        get() = preferences.getBoolean("wifiOnly", true)
        set(value) = preferences.edit().putBoolean("wifiOnly", value).apply()

    var chargingOnly: Boolean
        get() = preferences.getBoolean("chargingOnly", false)
        set(value) = preferences.edit().putBoolean("chargingOnly", value).apply()

    var backupVideos: Boolean
        get() = preferences.getBoolean("backupVideos", false)
        set(value) = preferences.edit().putBoolean("backupVideos", value).apply()
}
