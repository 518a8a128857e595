package com.fenvino.app.feature.documents

import androidx.compose.runtime.MutableState
import com.fenvino.app.model.LineItem
import kotlinx.coroutines.CoroutineScope

/**
 * Zero-argument callback for one line item that forwards the captured item and shared screen state
 * to onLineItemAction.
 */
internal class DocumentDetailScreenLambda15(
    private val item: LineItem,
    private val state: MutableState<com.fenvino.app.model.Document?>,
    private val scope: CoroutineScope,
    private val documentId: String,
    private val pending: MutableState<Boolean>,
    private val result: MutableState<ItemValidateResult?>,
) : Function0<Unit> {
  override operator fun invoke() = onLineItemAction(
      item,
      state, scope, documentId, pending, result)
}
