/*
 * Serializable holder of four optional settings, each defaulting to null so callers can set only
 * the fields they choose.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdate(
    val baseCurrency: String? = null,
    val country: String? = null,
    val aiDefault: Boolean? = null,
    val shareForAnalysis: Boolean? = null
)
