package com.fenvino.app.core.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.fenvino.app.core.security.SecureStore
import com.fenvino.app.model.MeResponse
import com.fenvino.app.model.TokenResponse
import com.fenvino.app.network.AccountService
import com.fenvino.app.network.ApiClient
import com.fenvino.app.network.AuthService
import com.fenvino.app.network.NetworkError

import java.time.OffsetDateTime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the auth state machine: loading, signed-out or authenticated.
 *
 * - On launch ([bootstrap]) it decides whether the persisted session is usable,
 *   refreshing when the access token is expired/missing but a refresh token
 *   exists.
 * - It wires itself into [ApiClient] as the token refresher and the 401 handler,
 *   so an expired token is renewed transparently and a truly revoked session
 *   forces sign-out.
 */
class SessionManager(
    private val tokenStore: TokenStore,
    private val secureStore: SecureStore,
    apiClient: ApiClient,
    private val authService: AuthService,
    private val accountService: AccountService,
) {
    var state: SessionState by mutableStateOf(SessionState.LOADING)
        private set

    /** Cached account payload, or null until loaded. */
    var me: MeResponse? by mutableStateOf(null)
        private set

    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    private val refreshMutex = Mutex()

    init {
        apiClient.tokenRefresher = { tryRefresh() }
        apiClient.onUnauthorized = {
            // A revoked/expired session that refresh couldn't rescue.
            scope.launch { invalidate() }
        }
    }

    /**
     * Decide the initial state. If the access token is still valid we're in;
     * otherwise try to refresh. Anything that can't be repaired → signed out.
     */
    fun bootstrap() {
        if (state != SessionState.LOADING) return
        when {
            tokenStore.hasValidToken -> {
                state = SessionState.AUTHENTICATED
                scope.launch { loadMe() }
            }
            tokenStore.refreshToken != null -> scope.launch {
                // A refresh that fails with an error (not a rejection) keeps the session.
                val ok = try {
                    tryRefresh()
                } catch (e: Exception) {
                    true
                }
                if (ok) {
                    state = SessionState.AUTHENTICATED
                    loadMe()
                } else {
                    tokenStore.clear()
                    state = SessionState.SIGNED_OUT
                }
            }
            else -> {
                tokenStore.clear()
                state = SessionState.SIGNED_OUT
            }
        }
    }

    /** Persist freshly issued tokens and flip state. */
    fun didAuthenticate(token: TokenResponse) {
        tokenStore.save(token.accessToken, token.refreshToken, parseExpiry(token.expiresAt))
        state = SessionState.AUTHENTICATED
        scope.launch { loadMe() }
    }

    /** Refresh the cached account payload. Swallows errors. */
    suspend fun loadMe() {
        me = runCatching { accountService.me() }.getOrNull()
    }

    /** Fire-and-forget account refresh for callers that don't await. */
    fun reloadMe() {
        scope.launch { loadMe() }
    }

    /** Save the base currency, then reload the account; a failed save throws to the caller. */
    suspend fun updateBaseCurrency(currency: String) {
        accountService.setBaseCurrency(currency)
        loadMe()
    }

    /** Save the tax country ("" clears it), then reload the account. */
    suspend fun updateCountry(country: String?) {
        accountService.setCountry(country)
        loadMe()
    }

    /** Save the share-for-analysis choice, then reload the account. */
    suspend fun updateShareForAnalysis(on: Boolean) {
        accountService.setShareForAnalysis(on)
        loadMe()
    }

    /**
     * Exchange the stored refresh token for a new access token. Returns true
     * when the session was repaired (caller should retry the original
     * request), false when it must end.
     */
    private suspend fun tryRefresh(): Boolean {
        // The token the server refused; another call that refreshed meanwhile has replaced it.
        val refused = tokenStore.token
        return refreshMutex.withLock {
            if (tokenStore.token != refused && tokenStore.hasValidToken) return@withLock true
            val refresh = tokenStore.refreshToken ?: return@withLock false
            try {
                val resp = authService.refresh(refresh)
                tokenStore.save(resp.accessToken, resp.refreshToken, parseExpiry(resp.expiresAt))
                true
            } catch (e: NetworkError.Transport) {
                throw e // network down → don't sign out, just let the caller fail
            } catch (e: NetworkError.ServerError) {
                throw e // server error → don't sign out
            } catch (e: Exception) {
                false // definitive rejection → end session
            }
        }
    }

    /** Local-only session end (no server call). */
    fun invalidate() {
        tokenStore.clear()
        me = null
        state = SessionState.SIGNED_OUT
    }

    /** User-initiated logout — best-effort server revoke, then local sign-out. */
    fun signOut() {
        val token = tokenStore.token
        secureStore.reset()
        me = null
        state = SessionState.SIGNED_OUT
        scope.launch { runCatching { authService.logout(token) } }
    }

    private fun parseExpiry(iso: String?): Long? {
        if (iso == null) return null
        return runCatching { OffsetDateTime.parse(iso).toInstant().toEpochMilli() }.getOrNull()
    }
}
