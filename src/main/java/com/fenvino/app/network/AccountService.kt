package com.fenvino.app.network

import com.fenvino.app.model.MeResponse
import com.fenvino.app.model.ProfileUpdate
import com.fenvino.app.model.WebLoginApprove
import kotlinx.serialization.encodeToString

/**
 * Profile / identity operations against `/client/me`. All wire names are snake_case
 * and pass through the [AppJson.json] instance (ignoreUnknownKeys + explicitNulls=false),
 * so partial `ProfileUpdate` bodies send only the field being changed.
 */
class AccountService(private val api: ApiClient) {

    /** Fetch the current user's identity + relationships (`GET /client/me`). */
    suspend fun me(): MeResponse {
        val text = api.requestString("/client/me")
        // AppJson ignores unknown keys, so new fields in the server response do not break
        // decoding.
        return AppJson.json.decodeFromString(text)
    }

    /** Persist the global base currency change (`PATCH /client/me`). */
    suspend fun setBaseCurrency(currency: String) {
        api.requestString(
            "/client/me",
            HttpMethod.PATCH,
            AppJson.json.encodeToString(ProfileUpdate(baseCurrency = currency)),
        )
    }

    /** Persist the tax-residency change (`PATCH /client/me`). */
    suspend fun setCountry(country: String?) {
        api.requestString(
            "/client/me",
            HttpMethod.PATCH,
            AppJson.json.encodeToString(ProfileUpdate(country = country)),
        )
    }

    /** Toggle the AI assistant default (`PATCH /client/me`). */
    suspend fun setAiDefault(on: Boolean) {
        api.requestString(
            "/client/me",
            HttpMethod.PATCH,
            AppJson.json.encodeToString(ProfileUpdate(aiDefault = on)),
        )
    }

    /** Toggle sharing-for-analysis (`PATCH /client/me`). */
    suspend fun setShareForAnalysis(on: Boolean) {
        api.requestString(
            "/client/me",
            HttpMethod.PATCH,
            AppJson.json.encodeToString(ProfileUpdate(shareForAnalysis = on)),
        )
    }

    /** Record GPS location consent (`POST /client/location-consent`). */
    suspend fun setLocationConsent(granted: Boolean) {
        // Hand-written body instead of a serializer: a Kotlin Boolean renders as true or false,
        // which is already valid JSON.
        api.requestString(
            "/client/location-consent",
            HttpMethod.POST,
            """{"granted":${granted}}""",
        )
    }

    /** Raw group-logo bytes (`GET /client/me/group-logo`). */
    suspend fun groupLogo(): ByteArray = api.requestBytes("/client/me/group-logo")

    /**
     * Authorize the desktop login window with a known `login_id` + `code`
     * (`POST /client/web-login/approve`).
     *
     * @return `true` on success; `false` on any failure.
     */
    suspend fun approveWebLogin(loginId: String, code: String): Boolean = runCatching {
        // Any exception from encoding or from the request is caught by runCatching and reported as
        // false, so callers get no error detail.
        api.requestString(
            "/client/web-login/approve",
            HttpMethod.POST,
            AppJson.json.encodeToString(WebLoginApprove(loginId = loginId, code = code)),
        )
        // Reached only when the request returned without throwing; the response body is not
        // inspected.
        true
    }.getOrDefault(false)
}
