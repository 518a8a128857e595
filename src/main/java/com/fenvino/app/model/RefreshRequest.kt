/*
 * Wraps a single refresh token string as a request body for kotlinx serialization.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable data class RefreshRequest(val refreshToken: String)
