package com.fenvino.app.model

import kotlinx.serialization.Serializable

/** Lista de documentos que devuelve la API. */
@Serializable
data class DocumentsListResponse(
    val items: List<Document> = emptyList()
)
