package com.fenvino.app.network

import android.content.Context
import java.net.URI

/**
 * Runtime override of the API base URL.
 *
 * [Companion.validated] rejects malformed input so a bad value can never be
 * persisted.
 */
class BaseUrlStore(context: Context) {
    /**
     * Uses the application context so the store does not keep a shorter-lived Context alive.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("fenvino_prefs", Context.MODE_PRIVATE)

    /** The override if set and valid, otherwise the default. */
    val current: String
        get() = validated(prefs.getString(KEY, null)) ?: DEFAULT

    /**
     * Persist a new base URL. Returns `true` on success and `false` when the
     * input fails [validated].
     */
    fun set(raw: String?): Boolean {
        val v = validated(raw) ?: return false
        // apply() updates the in-memory preferences at once, so current sees the new value
        // before the disk write finishes.
        prefs.edit().putString(KEY, v).apply()
        return true
    }

    /** Drop the override so the next [current] falls back to the default. */
    fun reset() {
        prefs.edit().remove(KEY).apply()
    }

    companion object {
        const val DEFAULT = "https://api.service.example"
        private const val KEY = "api_base_url"

        // The only host a `https://` override may target without the local/private
        // carve-out.
        private val TRUSTED_HTTPS = setOf("api.service.example")

        /**
         * Normalise and validate an override. Returns the cleaned base URL, or
         * `null` if it is not acceptable. Accepts only a valid http(s) URL with
         * a host:
         *  - strips trailing slashes and any trailing `/api` / dangling slashes;
         *  - `http://` is allowed only for local/private hosts;
         *  - `https://` is allowed for the trusted host and those local/private
         *    hosts;
         *  - rejects inputs without a host;
         *  - rejects everything else (incl. a remote `http://` backend) → `null`.
         */
        fun validated(raw: String?): String? {
            var s = raw?.trim().orEmpty()
            if (s.isEmpty()) return null
            if (!s.startsWith("http://") && !s.startsWith("https://")) return null

            while (s.endsWith("/")) s = s.dropLast(1)
            if (s.endsWith("/api")) s = s.dropLast(4)
            while (s.endsWith("/")) s = s.dropLast(1)

            // Malformed URIs throw and hostless ones yield null, and both end as null. Lowercasing
            // makes the host checks case-insensitive, though the scheme checks above are not.
            val host = runCatching { URI(s).host?.lowercase() }.getOrNull() ?: return null

            val isHttpsOk = s.startsWith("https://") && (host in TRUSTED_HTTPS || isLocalOrPrivate(host))
            val isHttpOk = s.startsWith("http://") && isLocalOrPrivate(host)
            return if (isHttpsOk || isHttpOk) s else null
        }

        /** True for localhost / loopback / mDNS / RFC1918 private LAN hosts. */
        private fun isLocalOrPrivate(host: String): Boolean {
            if (host == "localhost" || host == "127.0.0.1" || host.endsWith(".local")) return true
            // RFC1918 ranges: 10.x.x.x / 192.168.x.x / 172.16-31.x.x
            val labels = host.split(".")
            if (labels.size != 4) return false
            val parts = labels.mapNotNull { it.toIntOrNull() }
            if (parts.size != 4) return false
            return parts[0] == 10 ||
                (parts[0] == 192 && parts[1] == 168) ||
                (parts[0] == 172 && parts[1] in 16..31)
        }
    }
}
