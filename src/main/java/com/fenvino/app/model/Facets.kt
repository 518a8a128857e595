/*
 * Holds facet data decoded with kotlinx.serialization: snake_case JSON keys map to camelCase
 * properties, and any missing field defaults to an empty list or null.
 */
package com.fenvino.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Facets(
    val categories: List<String> = emptyList(),
    @SerialName("payment_methods") val paymentMethods: List<String> = emptyList(),
    @SerialName("vat_max_rate") val vatMaxRate: Double? = null,
    @SerialName("tax_name") val taxName: String? = null,
)
