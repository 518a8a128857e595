package com.fenvino.app.feature.account

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fenvino.app.R
import com.fenvino.app.core.BackupRepository
import com.fenvino.app.core.session.SessionManager

private suspend fun restoreBackup(
    context: Context,
    session: SessionManager,
    uri: Uri,
    resultMsg: MutableState<String>,
    restoreBusy: MutableState<Boolean>,
) {
    try {
        val res = BackupRepository.restore(context, session, uri)
        resultMsg.value = context.getString(R.string.account_restore_done, res.created, res.skipped)
    } catch (e: Exception) {
        // Exceptions without a message fall back to the generic error text.
        resultMsg.value = e.message ?: context.getString(R.string.error_generic)
    } finally {
        // Runs on success and failure alike, so the busy flag is always cleared.
        restoreBusy.value = false
    }
}
