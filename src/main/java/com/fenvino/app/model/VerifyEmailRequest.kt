/*
 * Serializable request body carrying one required code string; it has no default value.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class VerifyEmailRequest(val code: String)
