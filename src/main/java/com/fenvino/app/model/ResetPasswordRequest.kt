/*
 * Serializable request body that bundles an email, a code and a new password.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable data class ResetPasswordRequest(val email: String, val code: String, val newPassword: String)
