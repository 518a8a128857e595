/*
 * Wraps one required email string for kotlinx.serialization, so decoding fails when the key is
 * absent.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ForgotPasswordRequest(
    val email: String,
)
