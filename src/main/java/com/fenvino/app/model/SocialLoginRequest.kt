/*
 * Serializable payload of provider and identity token; name and region default to null.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class SocialLoginRequest(
    val provider: String,
    val identityToken: String,
    val name: String? = null,
    val region: String? = null,
)
