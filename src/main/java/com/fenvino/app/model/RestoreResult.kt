/*
 * Holds counts of created, skipped and total items from a restore.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

/**
 * Counts missing from decoded input default to zero.
 */
@Serializable
data class RestoreResult(
    val created: Int = 0,
    val skipped: Int = 0,
    val total: Int = 0,
)
