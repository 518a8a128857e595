/*
 * Serializable set of optional line item values, all null by default except delete, which defaults
 * to false.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding accepts input that omits any of them.
 */
@Serializable
data class LineItemUpdate(
    val id: String? = null,
    val included: Boolean? = null,
    val description: String? = null,
    val qty: Double? = null,
    val unitAmount: Double? = null,
    val amount: Double? = null,
    val vatRate: Double? = null,
    val vatAmount: Double? = null,
    val delete: Boolean = false,
)
