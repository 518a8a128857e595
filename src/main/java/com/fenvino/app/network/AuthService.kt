/*
 * Wraps the client authentication endpoints of the API. Each method builds a request model,
 * serializes it with AppJson.json, and POSTs it through ApiClient.requestString to a fixed
 * /client/auth path. Signup, login, social and refresh decode the returned text as a TokenResponse
 * and return it. The other methods drop the response text and return nothing. The class holds no
 * state beyond the shared ApiClient, so no call order is required here.
 */
package com.fenvino.app.network

import com.fenvino.app.model.ForgotPasswordRequest
import com.fenvino.app.model.LoginRequest
import com.fenvino.app.model.RefreshRequest
import com.fenvino.app.model.ResetPasswordRequest
import com.fenvino.app.model.SignupRequest
import com.fenvino.app.model.SocialLoginRequest
import com.fenvino.app.model.TokenResponse
import com.fenvino.app.model.VerifyEmailRequest
import kotlinx.serialization.encodeToString

class AuthService(
    private val api: ApiClient,
) {
    suspend fun signup(
        email: String,
        password: String,
        region: String? = null,
        name: String? = null,
        locale: String? = null,
    ): TokenResponse {
        // Null optional fields are still passed into SignupRequest; whether they appear in the
        // JSON depends on how AppJson.json is configured.
        val body = AppJson.json.encodeToString(
            SignupRequest(
                email = email,
                password = password,
                region = region,
                name = name,
                locale = locale,
            )
        )
        val raw = api.requestString("/client/auth/signup", HttpMethod.POST, body)
        // decodeFromString throws if the response text does not match TokenResponse, so a
        // malformed reply fails here instead of reaching the caller.
        return AppJson.json.decodeFromString(TokenResponse.serializer(), raw)
    }

    suspend fun login(email: String, password: String): TokenResponse {
        val body = AppJson.json.encodeToString(LoginRequest(email, password))
        val raw = api.requestString("/client/auth/login", HttpMethod.POST, body)
        return AppJson.json.decodeFromString(TokenResponse.serializer(), raw)
    }

    suspend fun forgotPassword(email: String) {
        val body = AppJson.json.encodeToString(ForgotPasswordRequest(email))
        // The response text is ignored, so the call simply completes whenever requestString
        // returns.
        api.requestString("/client/auth/forgot-password", HttpMethod.POST, body)
    }

    suspend fun resetPassword(email: String, code: String, newPassword: String) {
        val body = AppJson.json.encodeToString(ResetPasswordRequest(email, code, newPassword))
        api.requestString("/client/auth/reset-password", HttpMethod.POST, body)
    }

    suspend fun sendVerification() {
        // Sends no body, only the path and method.
        api.requestString("/client/auth/send-verification", HttpMethod.POST)
    }

    suspend fun verifyEmail(code: String) {
        val body = AppJson.json.encodeToString(VerifyEmailRequest(code))
        api.requestString("/client/auth/verify-email", HttpMethod.POST, body)
    }

    suspend fun social(
        provider: String,
        identityToken: String,
        name: String? = null,
        region: String? = null,
    ): TokenResponse {
        val body = AppJson.json.encodeToString(
            SocialLoginRequest(provider, identityToken, name, region)
        )
        val raw = api.requestString("/client/auth/social", HttpMethod.POST, body)
        return AppJson.json.decodeFromString(TokenResponse.serializer(), raw)
    }

    /** Obtain a fresh access token. */
    suspend fun refresh(refreshToken: String): TokenResponse {
        val body = AppJson.json.encodeToString(RefreshRequest(refreshToken))
        // Unlike the calls above, this passes null as the fourth argument and false as the fifth
        // instead of leaving them to ApiClient's defaults.
        val raw = api.requestString("/client/auth/refresh", HttpMethod.POST, body, null, false)
        return AppJson.json.decodeFromString(TokenResponse.serializer(), raw)
    }

    /**
     * Server-side revocation. An explicit [authorization] value is passed
     * through to the request.
     */
    suspend fun logout(authorization: String? = null) {
        // Sends no body, and passes false as the fifth argument as refresh does; a null
        // authorization is forwarded unchanged.
        api.requestString("/client/auth/logout", HttpMethod.POST, null, authorization, false)
    }
}
