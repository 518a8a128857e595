/*
 * Serializable data holder that pairs an email string with a password string.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)
