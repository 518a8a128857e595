/*
 * Drives sign-up, log-in, password reset, server-URL checks, token refresh at start and on demand,
 * sign-out and the Apple redirect through the running app, on top of the AppTest base. Accounts
 * are usually made straight through AppGraph.authService, and tokens are written into
 * AppGraph.tokenStore before launch() to pick the start-up path. After each step the test checks
 * the UI texts, AppGraph.session.state, the token store and the stub server's request count. The
 * server's own state is changed with its expire and revoke calls to force each refresh outcome.
 */
package com.fenvino.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.session.SessionState
import com.fenvino.app.feature.auth.AppleAuth
import com.fenvino.app.model.TokenResponse
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AuthTest : AppTest() {

    @Test
    fun signUpSignsInAndTheAccountTabShowsTheEmail() {
        launch()
        type(string(R.string.auth_name_optional), "Ann Lee")
        type(string(R.string.field_email), " Ann@Example.com ")
        type(string(R.string.field_password), PASSWORD)
        type(string(R.string.auth_confirm_password), PASSWORD)
        click(string(R.string.auth_create_account))
        waitText(string(R.string.nav_account))
        click(string(R.string.nav_account))
        waitText("ann@example.com")
        waitText("Ann Lee")
    }

    @Test
    fun signUpRefusesAMalformedAndATakenEmail() {
        apiSignUp("taken@example.com")
        launch()
        // "ann@example" has no dot after the @, and the form must reject it locally: the error
        // shows and the button stays disabled without any click.
        type(string(R.string.field_email), "ann@example")
        type(string(R.string.field_password), PASSWORD)
        type(string(R.string.auth_confirm_password), PASSWORD)
        waitText(string(R.string.auth_email_invalid))
        compose.onNodeWithText(string(R.string.auth_create_account)).assertIsNotEnabled()

        type(string(R.string.field_email), "taken@example.com")
        click(string(R.string.auth_create_account))
        // The server's own error text for a taken email is shown as is. After OK the form stays
        // and the session is still signed out.
        waitText("Email already registered")
        click(string(R.string.ok))
        waitText(string(R.string.auth_create_account))
        assertEquals(SessionState.SIGNED_OUT, AppGraph.session.state)
    }

    @Test
    fun logInWithAWrongThenTheRightPassword() {
        apiSignUp("ann@example.com")
        launch()
        click(string(R.string.auth_login))
        type(string(R.string.field_email), "ann@example.com")
        type(string(R.string.field_password), "wrong-pass")
        loginButton().performClick()
        waitText(string(R.string.auth_error_title))
        click(string(R.string.ok))
        // Settles compose so the dismissed dialog is gone before its title is counted.
        compose.waitForIdle()
        compose.onAllNodesWithText(string(R.string.auth_error_title)).assertCountEquals(0)
        assertEquals(SessionState.SIGNED_OUT, AppGraph.session.state)

        // Only the password is retyped: the email typed before must still be in the field.
        type(string(R.string.field_password), PASSWORD)
        loginButton().performClick()
        waitText(string(R.string.nav_account))
    }

    @Test
    fun forgotPasswordResetsWithTheMailedCodeAndRefusesAWrongOne() {
        apiSignUp("ann@example.com")
        launch()
        click(string(R.string.auth_login))
        type(string(R.string.field_email), "ann@example.com")
        click(string(R.string.auth_forgot_password))
        click(string(R.string.auth_reset_send_code))
        waitText(string(R.string.auth_code))
        // The stub keeps the last code it mailed for each email. The test reads it there instead
        // of from a mail.
        val code = api.lastResetCode("ann@example.com")!!

        // Picks a code sure to differ from the real one: if the mailed code is "000000" the wrong
        // one is "111111", otherwise "000000".
        type(string(R.string.auth_code), if (code == "000000") "111111" else "000000")
        type(string(R.string.auth_new_password), "new-secret-pass")
        click(string(R.string.auth_reset_submit))
        waitText("Invalid or expired code")
        click(string(R.string.ok))

        // The new password typed before stays in its field, so only the code is replaced.
        type(string(R.string.auth_code), code)
        click(string(R.string.auth_reset_submit))
        waitText(string(R.string.auth_reset_done_title))
        click(string(R.string.ok))
        // Back on the log-in form; the email is still filled in and the new password must now
        // work.
        waitText(string(R.string.auth_forgot_password))
        type(string(R.string.field_password), "new-secret-pass")
        loginButton().performClick()
        waitText(string(R.string.nav_account))
    }

    @Test
    fun aRemoteHttpServerIsRefusedWithoutARequest() {
        launch()
        type(string(R.string.field_email), "ann@example.com")
        type(string(R.string.field_password), PASSWORD)
        type(string(R.string.auth_confirm_password), PASSWORD)
        // The server field sits low in the scrolling form and is scrolled into view before typing.
        field(string(R.string.auth_server)).performScrollTo()
        type(string(R.string.auth_server), "http://example.com")
        // If the request count is unchanged after the tap, the http URL to a remote host was
        // refused before any call. The stored base URL still pointing at the stub shows the typed
        // one was never saved.
        val before = api.requestCount
        tap(string(R.string.auth_create_account))
        waitText(string(R.string.auth_error_server_url))
        assertEquals(before, api.requestCount)
        assertEquals(api.baseUrl, AppGraph.baseUrlStore.current)
    }

    @Test
    fun aStoredValidTokenStartsSignedIn() {
        // Expiry ten minutes ahead (600_000 ms), so start-up has no reason to refresh.
        storeSession(apiSignUp("ann@example.com"), expiryMillis = System.currentTimeMillis() + 600_000)
        launch()
        waitText(string(R.string.nav_account))
        assertEquals(SessionState.AUTHENTICATED, AppGraph.session.state)
    }

    @Test
    fun aStoredExpiredTokenIsRefreshedAtStart() {
        val tokens = apiSignUp("ann@example.com")
        // Expiry one second in the past makes start-up refresh. A new access token must differ
        // from the one signed up with.
        storeSession(tokens, expiryMillis = System.currentTimeMillis() - 1_000)
        launch()
        waitText(string(R.string.nav_account))
        assertNotEquals(tokens.accessToken, AppGraph.tokenStore.token)
        assertEquals(true, AppGraph.tokenStore.hasValidToken)
    }

    @Test
    fun aRefreshThatCannotReachTheServerKeepsTheSession() {
        storeSession(apiSignUp("ann@example.com"), expiryMillis = System.currentTimeMillis() - 1_000)
        // With the stub stopped the refresh cannot connect. The stored session must still count as
        // authenticated rather than being dropped.
        api.stop()
        launch()
        waitText(string(R.string.nav_account))
        assertEquals(SessionState.AUTHENTICATED, AppGraph.session.state)
    }

    @Test
    fun aRefusedRefreshAtStartShowsTheSignInForm() {
        storeSession(apiSignUp("ann@example.com"), expiryMillis = System.currentTimeMillis() - 1_000)
        // Here the server answers but refuses the refresh token. The app must sign out and clear
        // the stored refresh token.
        api.revokeRefreshTokens()
        launch()
        waitText(string(R.string.auth_create_account))
        assertEquals(SessionState.SIGNED_OUT, AppGraph.session.state)
        assertEquals(null, AppGraph.tokenStore.refreshToken)
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndARevokedSessionSignsOut() {
        signUp()
        expireToken()
        // Taken after signUp, so only the calls made by me() below are counted.
        val before = api.requestCount
        // 401, refresh, retry.
        assertEquals("ann@example.com", runBlocking { AppGraph.accountService.me() }.email)
        assertEquals(before + 3, api.requestCount)
        assertEquals(SessionState.AUTHENTICATED, AppGraph.session.state)
        // The server ends the token before the device's expiry: refreshed as well.
        api.expireAccessTokens()
        // This time only the server's tokens end. The device still holds the expiry written by the
        // last refresh, yet a 401 must lead to a refresh as well.
        assertEquals("ann@example.com", runBlocking { AppGraph.accountService.me() }.email)
        assertEquals(SessionState.AUTHENTICATED, AppGraph.session.state)

        // The refresh token is now refused too. The next authorised call, made by opening
        // Receipts, must end the session and clear the stored token.
        api.revokeRefreshTokens()
        expireToken()
        click(string(R.string.nav_receipts))
        waitText(string(R.string.auth_create_account))
        assertEquals(SessionState.SIGNED_OUT, AppGraph.session.state)
        assertEquals(null, AppGraph.tokenStore.token)
    }

    /** The access token runs out, on the server and on the device alike. */
    private fun expireToken() {
        api.expireAccessTokens()
        // Stores the current access token again with an expiry in the past. The refresh token
        // argument is null.
        AppGraph.tokenStore.save(AppGraph.tokenStore.token!!, null, System.currentTimeMillis() - 1_000)
    }

    @Test
    fun signOutRevokesTheTokenOnTheServer() {
        signUp()
        val token = AppGraph.tokenStore.token!!
        // meStatus uses its own OkHttpClient, so it sees the server's raw answer for this token
        // without the app's refresh logic.
        assertEquals(200, meStatus(token))
        click(string(R.string.nav_account))
        tap(string(R.string.account_signout))
        waitText(string(R.string.auth_create_account))
        // Polled rather than checked once: the revoke call may reach the server after the sign-in
        // form already shows.
        waitFor(10_000) { meStatus(token) == 401 }
        assertEquals(null, AppGraph.tokenStore.token)
    }

    @Test
    fun appleRedirectSignsInAndAWrongStateFails() {
        launch()
        // Placeholder ids: neither provider button is shown.
        compose.onAllNodesWithText(string(R.string.auth_continue_google)).assertCountEquals(0)
        compose.onAllNodesWithText(string(R.string.auth_continue_apple)).assertCountEquals(0)

        // The first flow is answered with a state it never issued and must fail. The second launch
        // makes a new state, and echoing that one signs in.
        appleLaunch()
        deliverAppleRedirect(jwt("apple@example.com"), "not-the-state")
        waitText(string(R.string.auth_apple_failed))
        click(string(R.string.ok))

        val state = appleLaunch()
        deliverAppleRedirect(jwt("apple@example.com"), state)
        waitText(string(R.string.nav_account))
        click(string(R.string.nav_account))
        waitText("apple@example.com")
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** The "Log in" submit button (the tab of the same name is selectable). */
    private fun loginButton() = compose.onNode(
        hasText(string(R.string.auth_login)) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Selected),
    )

    /**
     * Scrolls the node into view first, since the account and form screens scroll and some buttons
     * start off screen.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Creates the account on the server only. Nothing is saved in the token store, so a following
     * launch() starts signed out unless storeSession is called.
     */
    private fun apiSignUp(email: String): TokenResponse =
        runBlocking { AppGraph.authService.signup(email, PASSWORD) }

    private fun storeSession(tokens: TokenResponse, expiryMillis: Long) =
        AppGraph.tokenStore.save(tokens.accessToken, tokens.refreshToken, expiryMillis)

    /**
     * Builds the URL from the stub's base URL and sends the token as a Bearer header.
     */
    private fun meStatus(token: String): Int = OkHttpClient().newCall(
        Request.Builder().url("${api.baseUrl}/api/client/me").header("Authorization", "Bearer $token").build(),
    ).execute().use { it.code }

    /** Starts the Apple flow as its button does and returns the `state` of the authorize URL opened. */
    private fun appleLaunch(): String {
        // Called directly with the literal "services.id" and the stub's base URL, as the hidden
        // button would call it. The browser intent it starts is then read back.
        AppleAuth.launch(activity, "services.id", api.baseUrl)
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("appleid.apple.com", opened.data!!.host)
        // The redirect_uri must be the one AppleAuth derives from the same base URL.
        assertEquals(AppleAuth.redirectUri(api.baseUrl), opened.data!!.getQueryParameter("redirect_uri"))
        return opened.data!!.getQueryParameter("state")!!
    }

    private fun deliverAppleRedirect(idToken: String, state: String) {
        val uri = Uri.parse("fenvino://apple-auth").buildUpon()
            .appendQueryParameter("id_token", idToken)
            .appendQueryParameter("state", state)
            .build()
        controller.newIntent(Intent(Intent.ACTION_VIEW, uri))
    }

    /**
     * Builds a three-part token: a header with alg none, a payload holding only the email, both
     * base64url without padding, and the literal "sig" as signature. The test relies on the app
     * reading the email from such a token.
     */
    private fun jwt(email: String): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        return listOf("""{"alg":"none"}""", """{"email":"$email"}""")
            .joinToString(".") { b64.encodeToString(it.toByteArray()) } + ".sig"
    }

    private companion object {
        /**
         * Same value as the default password of AppTest.signUp, so accounts made either way share
         * it.
         */
        const val PASSWORD = "secret-pass"
    }
}
