/*
 * Stores strings under a fixed enum of keys in an EncryptedSharedPreferences file whose key names
 * and values are encrypted under a Keystore master key. The file opens lazily on first use, and
 * writes use apply(), so they reach disk asynchronously.
 */
package com.fenvino.app.core.security

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted storage for the auth tokens. Uses the Android Keystore-backed
 * EncryptedSharedPreferences; the token never lives in plaintext disk storage.
 */
class SecureStore(context: Context) {

    private val prefs: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context.applicationContext,
            "fenvino_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /**
     * Each constant's name is used as the stored key, so renaming one orphans its saved value.
     */
    enum class Key { ACCESS_TOKEN, ACCESS_TOKEN_EXPIRY, REFRESH_TOKEN }

    fun put(key: Key, value: String) { prefs.edit().putString(key.name, value).apply() }
    fun get(key: Key): String? = prefs.getString(key.name, null)
    fun remove(key: Key) { prefs.edit().remove(key.name).apply() }

    /**
     * Removes every entry in the file, including keys outside this enum.
     */
    fun reset() { prefs.edit().clear().apply() }
}
