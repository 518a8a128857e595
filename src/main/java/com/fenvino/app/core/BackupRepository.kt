package com.fenvino.app.core

import android.content.Context
import android.net.Uri
import com.fenvino.app.core.session.SessionManager
import com.fenvino.app.model.RestoreResult
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Backup and restore of the account's receipts through the API's zip endpoints. */
object BackupRepository {

    /** Downloads the backup zip into the shared exports cache folder and returns it. */
    suspend fun writeZip(context: Context): File {
        // mkdirs() does nothing if the exports folder already exists, so repeated exports reuse it.
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        return AppGraph.documentService.backupTo(File(dir, "receipts_backup.zip"))
    }

    /** Uploads the picked backup zip, then reloads the account; the cached copy is always removed. */
    suspend fun restore(context: Context, session: SessionManager, uri: Uri): RestoreResult {
        // Copy the picked document into the cache first so it can be uploaded as a plain file.
        val dest = File(context.cacheDir, "restore_upload.zip")
        try {
            withContext(Dispatchers.IO) {
                (context.contentResolver.openInputStream(uri) ?: error("Couldn't open the selected file")).use { input ->
                    dest.outputStream().use { out -> input.copyTo(out) }
                }
            }
            val res = AppGraph.documentService.restore(dest)
            session.reloadMe()
            return res
        } finally {
            dest.delete()
        }
    }
}
