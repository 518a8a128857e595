/*
 * Serializable currency record holding two amounts, original and base, each defaulting to zero
 * when absent from input.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class CcyEntry(
    val currency: String = "",
    val original: Double = 0.0,
    val base: Double = 0.0,
)
