/*
 * Closed set of request failures, each an Exception whose message is display text; status variants
 * embed their code in that text, so a `when` over NetworkError needs no else branch.
 */
package com.fenvino.app.network

sealed class NetworkError(message: String) : Exception(message) {
    data object InvalidResponse : NetworkError("Invalid response from server")
    data class ServerError(val statusCode: Int) : NetworkError("Server error ($statusCode)")
    data class ClientError(val statusCode: Int) : NetworkError("Request failed ($statusCode)")
    data object Unauthorized : NetworkError("Your session expired. Please sign in again.")
    data object PaymentRequired : NetworkError("You're out of scan credits.")
    data class Validation(val msg: String) : NetworkError(msg)
    data object DecodingError : NetworkError("Couldn't read the server response")
    /**
     * The wrapped throwable's message is reused; if it has none, the fixed fallback keeps the
     * message non-null.
     */
    data class Transport(val error: Throwable) : NetworkError(error.message ?: "Network error")
    data object Unknown : NetworkError("Something went wrong")
}
