/*
 * Saves the share-for-analysis choice through the account service, then reloads the session's user
 * on success, or restores the previous toggle value and shows an error on failure.
 */
package com.fenvino.app.feature.account

import android.content.Context
import androidx.compose.runtime.MutableState
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.session.SessionManager
import kotlinx.coroutines.CoroutineScope

class ShareAnalysisUpdate(
    private val on: Boolean,
    private val session: SessionManager,
    private val prev: Boolean,
    private val context: Context,
    private val shareAnalysis: MutableState<Boolean>,
    private val resultMsg: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runCatching {
            AppGraph.accountService.setShareForAnalysis(on)
        }.onSuccess {
            // reloadMe runs outside runCatching, so its exceptions reach the caller.
            session.reloadMe()
        }.onFailure { e ->
            shareAnalysis.value = prev
            // This falls back to the generic error string when the exception has no message.
            resultMsg.value = e.message ?: context.getString(R.string.error_generic)
        }
    }
}
