/*
 * Sends requests to the backend's `/api` endpoints through OkHttp and returns the reply as a
 * string, as bytes or written to a file, including multipart uploads. Each public method hands a
 * request-building lambda to executeWithRetry. That method sends it through
 * executeWithTransportRetry, which retries DNS and connect failures, then maps the status code to
 * a NetworkError. On a 401 for a Bearer request, tokenRefresher gets one chance, and the lambda is
 * rebuilt so the fresh token is used. Callers set the two mutable hooks; with no tokenRefresher, a
 * Bearer 401 goes straight to onUnauthorized.
 */
package com.fenvino.app.network

import com.fenvino.app.model.ValidationError
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.UnknownHostException
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okio.buffer
import okio.sink

/**
 * Fenvino REST client:
 * - a single `/api/<endpoint>`;
 * - the token from `tokenProvider` → `Authorization: Bearer`;
 * - 401 on a request with Bearer → try `tokenRefresher`, otherwise `onUnauthorized`;
 * - retry on transient DNS/connect errors.
 */
class ApiClient(
    private val tokenProvider: () -> String?,
    private val baseUrlProvider: () -> String,
) {
    /**
     * Runs only after a 401 on a request that carried a Bearer header and whose refresh was
     * skipped or failed; Unauthorized is still thrown afterwards.
     */
    var onUnauthorized: (() -> Unit)? = null
    /**
     * Returning true makes the failed request be rebuilt and sent once more with retryOn401 false,
     * so a second 401 ends in handleUnauthorized instead of looping.
     */
    var tokenRefresher: (suspend () -> Boolean)? = null

    /**
     * The interceptor adds the device's default zone id, for example "Europe/Paris", as X-Timezone
     * on every call; transferClient inherits it through newBuilder.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val request = chain.request().newBuilder()
                .header("X-Timezone", TimeZone.getDefault().id)
                .build()
            chain.proceed(request)
        }
        .build()

    /**
     * A call timeout of 0 removes the 120-second limit on the whole call, so large downloads and
     * uploads can run longer. Connect, read and write timeouts still apply to each individual
     * operation.
     */
    private val transferClient: OkHttpClient = client.newBuilder()
        .callTimeout(0, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    private val jsonMediaType = "application/json".toMediaType()

    // ── URL ────────────────────────────────────────────────────────────────

    private fun apiUrl(endpoint: String): String {
        val base = baseUrlProvider().trimEnd('/')
        val cleanBase = base.removeSuffix("/api").trimEnd('/')
        return "$cleanBase/api$endpoint"
    }

    // ── Public: typed JSON ─────────────────────────────────────────────────

    /**
     * Raw request → body string.
     */
    suspend fun requestString(
        endpoint: String,
        method: HttpMethod = HttpMethod.GET,
        jsonBody: String? = null,
        authorization: String? = null,
        retryOn401: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        val hasBody = method == HttpMethod.POST || method == HttpMethod.PUT || method == HttpMethod.PATCH
        // The request is built inside a lambda so a retry after a refresh reads the new token from
        // tokenProvider. An explicit authorization argument takes precedence and is reused
        // unchanged on that retry.
        val buildRequest = {
            val body = when {
                jsonBody != null -> jsonBody.toRequestBody(jsonMediaType)
                // OkHttp rejects a null body for POST, PUT and PATCH, so these methods send an
                // empty body when no JSON is given.
                hasBody -> ByteArray(0).toRequestBody(null)
                else -> null
            }
            val request = Request.Builder()
                .url(apiUrl(endpoint))
                .method(method.value, body)
            if (jsonBody != null) request.header("Content-Type", "application/json")
            val token = authorization ?: tokenProvider()
            if (token != null) request.header("Authorization", "Bearer $token")
            request.build()
        }

        // A missing body on a 2xx reply yields an empty string.
        executeWithRetry(buildRequest, retryOn401 = retryOn401) { response ->
            response.body?.string() ?: ""
        }
    }

    // ── Public: binary ─────────────────────────────────────────────────────

    suspend fun requestBytes(endpoint: String): ByteArray = withContext(Dispatchers.IO) {
        val buildRequest = {
            val request = Request.Builder().url(apiUrl(endpoint)).get()
            tokenProvider()?.let { request.header("Authorization", "Bearer $it") }
            request.build()
        }

        executeWithRetry(buildRequest) { response ->
            response.body?.bytes() ?: ByteArray(0)
        }
    }

    suspend fun downloadToFile(endpoint: String, dest: File): File = withContext(Dispatchers.IO) {
        val buildRequest = {
            val request = Request.Builder().url(apiUrl(endpoint)).get()
            tokenProvider()?.let { request.header("Authorization", "Bearer $it") }
            request.build()
        }

        // The body is streamed into dest before the response is closed by executeWithRetry. Okio's
        // File.sink() overwrites any existing content.
        executeWithRetry(buildRequest, httpClient = transferClient) { response ->
            val body = response.body ?: throw NetworkError.InvalidResponse
            dest.sink().buffer().use { sink -> sink.writeAll(body.source()) }
            dest
        }
    }

    suspend fun uploadFileStreaming(
        endpoint: String,
        file: File,
        filename: String,
        mediaType: String,
    ): String = withContext(Dispatchers.IO) {
        // The multipart body is built once and reused by a refresh retry. asRequestBody reads the
        // file from disk each time the body is written, rather than holding it in memory.
        val multipart = MultipartBody.Builder("Boundary-${UUID.randomUUID()}")
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                filename,
                file.asRequestBody(mediaType.toMediaType()),
            )
            .build()

        val buildRequest = {
            val request = Request.Builder().url(apiUrl(endpoint)).post(multipart)
            tokenProvider()?.let { request.header("Authorization", "Bearer $it") }
            request.build()
        }

        executeWithRetry(buildRequest, httpClient = transferClient) { response ->
            response.body?.string() ?: ""
        }
    }

    suspend fun uploadPhoto(
        imageBytes: ByteArray,
        filename: String,
        aiRecognition: Boolean,
        lat: Double? = null,
        lng: Double? = null,
        ocrText: String? = null,
        mediaType: String = "image/jpeg",
    ): String = withContext(Dispatchers.IO) {
        // Unlike uploadFileStreaming, the image is already in memory and goes through the default
        // client, so the 120-second call timeout applies.
        val multipart = MultipartBody.Builder("Boundary-${UUID.randomUUID()}").setType(MultipartBody.FORM).apply {
            addFormDataPart("ai_recognition", if (aiRecognition) "true" else "false")
            // Coordinates are sent only as a pair; a lat without a lng sends neither.
            if (lat != null && lng != null) {
                addFormDataPart("lat", lat.toString())
                addFormDataPart("lng", lng.toString())
            }
            // A null or whitespace-only OCR string omits the field entirely.
            if (!ocrText.isNullOrBlank()) addFormDataPart("ocr_text", ocrText)
            addFormDataPart(
                "file",
                filename,
                imageBytes.toRequestBody(mediaType.toMediaType()),
            )
        }.build()

        val buildRequest = {
            val request = Request.Builder().url(apiUrl("/client/documents")).post(multipart)
            tokenProvider()?.let { request.header("Authorization", "Bearer $it") }
            request.build()
        }

        executeWithRetry(buildRequest) { response ->
            response.body?.string() ?: ""
        }
    }

    // ── Retry & status mapping ─────────────────────────────────────────────

    private suspend fun <T> executeWithRetry(
        buildRequest: () -> Request,
        retryOn401: Boolean = true,
        httpClient: OkHttpClient = client,
        read: (response: Response) -> T,
    ): T {
        val request = buildRequest()
        // Refresh and onUnauthorized depend on whether a token was actually attached. An anonymous
        // request that gets a 401 just throws Unauthorized.
        val usedBearer = request.header("Authorization") != null

        val response = try {
            executeWithTransportRetry(httpClient, request)
        } catch (e: IOException) {
            // This is reached only after executeWithTransportRetry has given up or met a
            // non-transient error such as a timeout.
            throw NetworkError.Transport(e)
        }
        // use closes the response after read returns, so read must consume the body inside the
        // block.
        return response.use { resp ->
            when {
                resp.code in 200..299 -> read(resp)
                resp.code == 401 -> {
                    // Short-circuit evaluation means tokenRefresher runs only for Bearer requests
                    // that still allow a retry.
                    val refreshed = usedBearer && retryOn401 && tokenRefresher?.invoke() == true
                    if (refreshed) {
                        // repeat the request with the new access token
                        executeWithRetry(buildRequest, retryOn401 = false, httpClient = httpClient, read = read)
                    } else {
                        handleUnauthorized(usedBearer)
                    }
                }
                resp.code == 402 -> throw NetworkError.PaymentRequired
                resp.code == 422 -> {
                    // A 422 body is parsed as ValidationError and only the first detail message is
                    // surfaced. Missing details give "Validation error", and an unparsable body
                    // gives "Invalid data".
                    val body = resp.body?.string()
                    val message = try {
                        AppJson.json.decodeFromString(ValidationError.serializer(), body ?: "")
                            .detail?.firstOrNull()?.msg ?: "Validation error"
                    } catch (e: Exception) {
                        "Invalid data"
                    }
                    throw NetworkError.Validation(message)
                }
                // Checked after 401, 402 and 422 so that those codes keep their specific errors.
                // Any status outside 200–599 that reaches here becomes Unknown.
                resp.code in 400..499 -> throw NetworkError.ClientError(resp.code)
                resp.code in 500..599 -> throw NetworkError.ServerError(resp.code)
                else -> throw NetworkError.Unknown
            }
        }
    }

    /**
     * The Nothing return type lets this stand as a branch value of type T in executeWithRetry.
     */
    private fun handleUnauthorized(usedBearer: Boolean): Nothing {
        if (usedBearer) onUnauthorized?.invoke()
        throw NetworkError.Unauthorized
    }

    private suspend fun executeWithTransportRetry(
        httpClient: OkHttpClient,
        request: Request,
    ): Response {
        // The loop allows at most three attempts, waiting 350 ms and then 1050 ms (×3) between
        // them. Other IOExceptions, such as timeouts, are rethrown on the first failure.
        var attempt = 0
        var delayMs = 350L
        while (true) {
            try {
                return httpClient.newCall(request).execute()
            } catch (e: IOException) {
                val transient = (e is UnknownHostException || e is ConnectException)
                if (!transient || attempt >= 2) throw e
                delay(delayMs)
                delayMs *= 3
                attempt += 1
            }
        }
    }
}
