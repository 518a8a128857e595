package com.fenvino.app.feature.documents

import androidx.compose.runtime.MutableState
import com.fenvino.app.model.Document
import kotlinx.coroutines.CoroutineScope

internal class DocumentDetailScreenLoadAction3(
    private val documentId: String,
    private val loadFailed: MutableState<Boolean>,
    private val doc: MutableState<Document?>,
    private val duplicates: MutableState<List<Document>>,
    private val imageBytes: MutableState<ByteArray?>,
    private val error: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
  /**
   * The CoroutineScope argument is ignored. The captured documentId and state holders are handed
   * to loadDocumentDetail.
   */
  override suspend operator fun invoke(it: CoroutineScope) = loadDocumentDetail(
      documentId,
      loadFailed, doc, duplicates, imageBytes, error)
}
