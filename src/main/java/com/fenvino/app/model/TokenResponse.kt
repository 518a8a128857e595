/*
 * Serializable token pair; tokenType defaults to bearer and expiresAt may be null.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class TokenResponse(
    val accessToken: String,
    val refreshToken: String,
    val tokenType: String = "bearer",
    val expiresAt: String? = null,
)
