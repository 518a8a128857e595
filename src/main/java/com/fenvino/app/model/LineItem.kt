/*
 * Holds one serializable line item with an id, a line number, optional quantity, amount and VAT
 * figures, and an inclusion flag.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

/**
 * Every field but id has a default, so decoded input may omit it; lineNo then becomes 0 and
 * included becomes true.
 */
@Serializable
data class LineItem(
    val id: String,
    val lineNo: Int = 0,
    val description: String? = null,
    val qty: Double? = null,
    val unitAmount: Double? = null,
    val amount: Double? = null,
    val vatRate: Double? = null,
    val vatAmount: Double? = null,
    val included: Boolean = true
)
