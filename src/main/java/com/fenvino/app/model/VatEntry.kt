/*
 * Serializable rate and amount pair; either may be absent and then decodes as null.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class VatEntry(
    val rate: Double? = null,
    val amount: Double? = null
)
