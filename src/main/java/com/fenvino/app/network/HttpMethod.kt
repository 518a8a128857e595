package com.fenvino.app.network

/** HTTP verbs the API client sends; [value] is the method name on the wire. */
enum class HttpMethod(val value: String) {
    GET("GET"),
    POST("POST"),
    PUT("PUT"),
    PATCH("PATCH"),
    DELETE("DELETE"),
}
