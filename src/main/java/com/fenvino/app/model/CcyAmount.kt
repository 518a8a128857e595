/*
 * Serializable pair of a currency code and an amount; both default, so input may omit either field
 * when decoded.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CcyAmount(
    val currency: String = "",
    val amount: Double = 0.0,
)
