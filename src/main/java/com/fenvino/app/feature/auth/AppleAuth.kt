package com.fenvino.app.feature.auth

import android.content.Context
import android.net.Uri
import android.util.Base64

import androidx.browser.customtabs.CustomTabsIntent

import java.security.SecureRandom

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

/**
 * Sign in with Apple via a Custom Tab using the web flow with `response_mode=form_post`.
 * The redirect URI is the API's `/api/client/auth/apple/callback`; the result is read from
 * the query parameters of the redirect handed to [handleRedirect].
 */
object AppleAuth {
    private const val AUTHORIZE_URL = "https://appleid.apple.com/auth/authorize"
    private const val CALLBACK_PATH = "/api/client/auth/apple/callback"

    data class Result(val idToken: String, val name: String?)

    /**
     * Held only in memory, so if the process dies between launch and redirect, the state check
     * fails and an error is reported.
     */
    private var expectedState: String? = null

    private val _result = MutableStateFlow<Result?>(null)
    val result: StateFlow<Result?> = _result

    private val _error = MutableStateFlow(false)
    val error: StateFlow<Boolean> = _error

    /** False while the services ID is blank or still a `YOUR_` placeholder. */
    fun isConfigured(servicesId: String) = servicesId.isNotBlank() && !servicesId.startsWith("YOUR_")

    fun redirectUri(baseUrl: String) = "${baseUrl.trimEnd('/')}$CALLBACK_PATH"

    fun launch(context: Context, servicesId: String, baseUrl: String) {
        // Each launch replaces the expected state, so only the latest launch's redirect is
        // accepted.
        val state = randomToken().also { expectedState = it }
        val uri = Uri.parse(AUTHORIZE_URL).buildUpon()
            .appendQueryParameter("client_id", servicesId)
            .appendQueryParameter("redirect_uri", redirectUri(baseUrl))
            .appendQueryParameter("response_type", "code id_token")
            .appendQueryParameter("scope", "name email")
            .appendQueryParameter("response_mode", "form_post")
            .appendQueryParameter("state", state)
            .appendQueryParameter("nonce", randomToken())
            .build()
        CustomTabsIntent.Builder().build().launchUrl(context, uri)
    }

    /** Handles the redirect carrying `id_token`, `state` and optionally `user` as query parameters. */
    fun handleRedirect(uri: Uri) {
        val idToken = uri.getQueryParameter("id_token")
        val state = uri.getQueryParameter("state")
        // An error parameter, a blank token, or a missing or mismatched state are all reported the
        // same way through error.
        if (uri.getQueryParameter("error") != null || idToken.isNullOrBlank() ||
            state == null || state != expectedState
        ) {
            // Cleared on both paths, so a repeated redirect with the same state is rejected.
            expectedState = null
            _error.value = true
            return
        }
        expectedState = null
        _result.value = Result(idToken = idToken, name = parseName(uri.getQueryParameter("user")))
    }

    /**
     * Collectors reset result and error after handling, so a StateFlow does not redeliver the old
     * value.
     */
    fun consumeResult() { _result.value = null }
    fun consumeError() { _error.value = false }

    /** Extracts a display name from Apple's one-time `user` JSON field, if present. */
    private fun parseName(userJson: String?): String? {
        if (userJson.isNullOrBlank()) return null
        return try {
            // A missing name object or malformed JSON yields null. For example, firstName " Ann "
            // with an empty lastName gives "Ann".
            val name = JSONObject(userJson).optJSONObject("name") ?: return null
            listOf(name.optString("firstName"), name.optString("lastName"))
                .map { it.trim() }.filter { it.isNotEmpty() }
                .joinToString(" ").ifBlank { null }
        } catch (_: Exception) { null }
    }

    private fun randomToken(): String {
        // 24 bytes encode to 32 URL-safe characters with no padding, so the value needs no
        // escaping in the query.
        val bytes = ByteArray(24).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
