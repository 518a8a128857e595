package com.fenvino.app.feature.account

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.session.SessionManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun restoreBackup(
    context: Context,
    session: SessionManager,
    uri: Uri,
    resultMsg: MutableState<String>,
    restoreBusy: MutableState<Boolean>,
) {
    // Copy the picked document into the cache first so it can be uploaded as a plain file
    val dest = File(context.cacheDir, "restore_upload.zip")
    try {
        // Content resolver reads block, so the copy runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            (context.contentResolver.openInputStream(uri) ?: error("Couldn't open the selected file")).use { input ->
                dest.outputStream().use { out -> input.copyTo(out) }
            }
        }
        val res = AppGraph.documentService.restore(dest)
        session.reloadMe()
        resultMsg.value = context.getString(R.string.account_restore_done, res.created, res.skipped)
    } catch (e: Exception) {
        // Exceptions without a message fall back to the generic error text.
        resultMsg.value = e.message ?: context.getString(R.string.error_generic)
    } finally {
        // Runs on success and failure alike, so the cached copy never lingers and the busy flag is
        // always cleared.
        dest.delete()
        restoreBusy.value = false
    }
}
