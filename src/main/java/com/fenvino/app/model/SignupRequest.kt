package com.fenvino.app.model

import kotlinx.serialization.Serializable

/**
 * Body of the signup request. Email and password are required; region,
 * name and locale are optional and left out when null.
 */
@Serializable
data class SignupRequest(
    val email: String,
    val password: String,
    val region: String? = null,
    val name: String? = null,
    val locale: String? = null,
)
