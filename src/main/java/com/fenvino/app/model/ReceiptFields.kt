/*
 * Holds optional receipt values as a serializable data class, where every field is nullable and
 * defaults to null.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding input that lacks a key leaves that field null
 * instead of failing.
 */
@Serializable
data class ReceiptFields(
    val merchant: String? = null,
    val merchantCountry: String? = null,
    val receiptDate: String? = null,
    val totalAmount: Double? = null,
    val currency: String? = null,
    val vatAmount: Double? = null,
    val vatRate: Double? = null,
    val subtotalAmount: Double? = null,
    val tipAmount: Double? = null,
    val category: String? = null,
    val paymentMethod: String? = null,
)
