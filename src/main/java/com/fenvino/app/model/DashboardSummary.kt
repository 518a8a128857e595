/*
 * Serializable dashboard summary with a count, a total, and lists of category and currency
 * entries.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so decoding still succeeds when a key is absent.
 */
@Serializable
data class DashboardSummary(
    val currency: String? = null,
    val count: Int = 0,
    val total: Double = 0.0,
    val byCategory: List<CatEntry> = emptyList(),
    val byCurrency: List<CcyEntry> = emptyList()
)
