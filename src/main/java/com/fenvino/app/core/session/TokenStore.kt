package com.fenvino.app.core.session

import com.fenvino.app.core.security.SecureStore

/**
 * Persists the access token + refresh token + expiry in encrypted storage.
 */
class TokenStore(private val store: SecureStore) {

    val token: String? get() = store.get(SecureStore.Key.ACCESS_TOKEN)
    val refreshToken: String? get() = store.get(SecureStore.Key.REFRESH_TOKEN)
    /**
     * A stored value that is not a number reads as null, which hasValidToken treats as never
     * expiring.
     */
    val expiryMillis: Long? get() = store.get(SecureStore.Key.ACCESS_TOKEN_EXPIRY)?.toLongOrNull()

    fun save(access: String, refresh: String?, expiryMillis: Long?) {
        store.put(SecureStore.Key.ACCESS_TOKEN, access)
        // A null refresh keeps the previously saved refresh token instead of erasing it.
        refresh?.let { store.put(SecureStore.Key.REFRESH_TOKEN, it) }
        // A null expiry removes any old one, so a stale time cannot mark the new token expired.
        if (expiryMillis != null) store.put(SecureStore.Key.ACCESS_TOKEN_EXPIRY, expiryMillis.toString())
        else store.remove(SecureStore.Key.ACCESS_TOKEN_EXPIRY)
    }

    fun clear() {
        store.remove(SecureStore.Key.ACCESS_TOKEN)
        store.remove(SecureStore.Key.ACCESS_TOKEN_EXPIRY)
        store.remove(SecureStore.Key.REFRESH_TOKEN)
    }

    /** True if an access token is present and (when expiry is known) not yet expired. */
    val hasValidToken: Boolean
        get() {
            if (token == null) return false
            val exp = expiryMillis ?: return true // no expiry stored → assume valid
            // Epoch milliseconds. An expiry equal to the current time counts as expired.
            return exp > System.currentTimeMillis()
        }
}
