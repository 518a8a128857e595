/*
 * Serializable category record pairing an amount with a list of CcyAmount values; every field has
 * a default.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CatEntry(
    val category: String = "",
    val amount: Double = 0.0,
    val originals: List<CcyAmount> = emptyList(),
)
