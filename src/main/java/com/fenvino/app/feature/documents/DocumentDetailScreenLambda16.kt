package com.fenvino.app.feature.documents

import androidx.compose.runtime.MutableState
import com.fenvino.app.model.LineItem
import kotlinx.coroutines.CoroutineScope

internal class DocumentDetailScreenLambda16(
    private val item: LineItem,
    private val state: MutableState<com.fenvino.app.model.Document?>,
    private val scope: CoroutineScope,
    private val documentId: String,
    private val pending: MutableState<Boolean>,
    private val result: MutableState<ItemValidateResult?>,
) : Function2<String, Double?, Unit> {
  /**
   * The String and nullable Double from the caller are passed to onLineItemEdit after the captured
   * item and state.
   */
  override operator fun invoke(p1: String, p2: Double?) = onLineItemEdit(
      item,
      state, scope, documentId, pending, result, p1, p2)
}
