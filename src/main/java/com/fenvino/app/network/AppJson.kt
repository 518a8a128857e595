package com.fenvino.app.network

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

object AppJson {
    /** Shared Json instance (ignoreUnknownKeys, explicitNulls=false) that
     * converts snake_case wire names to camelCase models automatically. */
    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        // A null or unknown enum value for a non-null property that has a default falls back to
        // that default.
        coerceInputValues = true
        namingStrategy = JsonNamingStrategy.SnakeCase
    }
}
