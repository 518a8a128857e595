/*
 * Writes the backup zip through BackupRepository, then hands the file to shareFile as
 * application/zip.
 */
package com.fenvino.app.feature.account

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvino.app.R
import com.fenvino.app.core.BackupRepository


/** Exports the backup zip and opens the share sheet for it. */
private suspend fun backupExport(
    context: Context,
    backupBusy: MutableState<Boolean>,
    resultMsg: MutableState<String?>,
) {
    try {
        val out = BackupRepository.writeZip(context)
        shareFile(context, out, "application/zip")
    } catch (e: Exception) {
        // Any failure in writing or sharing is shown through resultMsg, using the generic error
        // text when the exception has no message.
        resultMsg.value = e.message ?: context.getString(R.string.error_generic)
    } finally {
        // Running this in finally re-enables the backup action on both success and failure.
        backupBusy.value = false
    }
}
