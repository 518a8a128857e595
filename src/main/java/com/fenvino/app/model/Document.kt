package com.fenvino.app.model

import kotlinx.serialization.Serializable

/**
 * A receipt document. Enum-like fields such as [status] and [category] are kept
 * as plain strings.
 */
@Serializable
data class Document(
    val id: String,
    val status: String = "uploaded",
    val processing: Boolean = false,
    val source: String? = null,
    val originalFilename: String? = null,
    val merchant: String? = null,
    val merchantCanonical: String? = null,
    val merchantCountry: String? = null,
    val receiptDate: String? = null,
    val receiptTime: String? = null,
    val totalAmount: Double? = null,
    val currency: String? = null,
    val vatMaxRate: Double? = null,
    val vatAmount: Double? = null,
    val vatRate: Double? = null,
    val subtotalAmount: Double? = null,
    val tipAmount: Double? = null,
    val category: String? = null,
    val paymentMethod: String? = null,
    val receiptNumber: String? = null,
    val note: String? = null,
    val llmProvider: String? = null,
    val llmModel: String? = null,
    val includedAmount: Double? = null,
    val includedBaseAmount: Double? = null,
    val itemsSum: Double? = null,
    val itemsTotalMismatch: Boolean = false,
    val vatSummary: List<VatEntry> = emptyList(),
    val baseAmount: Double? = null,
    val baseCurrency: String? = null,
    val fxRate: Double? = null,
    val fxAsOf: String? = null,
    val fxSource: String? = null,
    val lineItems: List<LineItem> = emptyList(),
    val qualityOk: Boolean? = null,
    val needsReview: Boolean = false,
    val parseError: String? = null,
    val possibleDuplicate: Boolean = false,
    val duplicateOf: String? = null,
    val hasPhoto: Boolean = false,
    val fileUrl: String? = null,
    val createdAt: String? = null,
    val parsedAt: String? = null,
    val approvedAt: String? = null,
    val reviewFlags: List<String> = emptyList(),
    val focusMode: Boolean = false,
    val processingMs: Long? = null,
)
