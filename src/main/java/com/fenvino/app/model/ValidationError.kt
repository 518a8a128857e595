/*
 * Serializable error payload with an optional list of items, each holding an optional message.
 */
package com.fenvino.app.model

import kotlinx.serialization.Serializable

@Serializable
data class ValidationError(
    val detail: List<Item>? = null
) {
    @Serializable
    data class Item(
        val msg: String? = null
    )
}
