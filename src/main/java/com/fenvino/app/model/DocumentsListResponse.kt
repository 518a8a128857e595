package com.fenvino.app.model

import kotlinx.serialization.Serializable

/** The list of documents the API returns. */
@Serializable
data class DocumentsListResponse(
    val items: List<Document> = emptyList()
)
