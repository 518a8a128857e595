/*
 * Runs document uploads in its own main-thread coroutine scope and exposes progress as Compose
 * state. Each upload call is ignored while busy is set; otherwise it clears doneCount and launches
 * a coroutine that may read the last known location, may run OCR, and calls
 * DocumentService.upload. Results come back through doneCount, errorMsg and failedPages.
 * retryFailed sends failedPages back through uploadBatch.
 */
package com.fenvino.app.feature.capture

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.fenvino.app.core.OcrText
import com.fenvino.app.network.DocumentService
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Uploads single images, files and batches of pages in its own scope. The
 * busy/done/error values are Compose state for the UI to observe.
 */
class UploadManager(
    private val appContext: Context,
    private val documents: DocumentService,
    private val onUploaded: () -> Unit,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main.immediate keeps
     * the state writes on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())
    var busy by mutableStateOf(false)
        private set
    var doneCount by mutableStateOf<Int?>(null)
    var errorMsg by mutableStateOf<String?>(null)
    var failedPages by mutableStateOf<List<Uri>>(emptyList())
        private set

    fun uploadOne(bytes: ByteArray, ai: Boolean, useLocation: Boolean, onSuccess: () -> Unit) {
        // A call made while another upload runs is dropped, not queued.
        if (busy) return
        busy = true; doneCount = null
        scope.launch {
            try {
                val loc = if (useLocation) LocationUtils.lastKnown(appContext) else null
                // If recognition succeeds, its first element is uploaded in place of the raw bytes
                // and its second is passed on. Any failure gives null, so the raw bytes go up with
                // no OCR value.
                val ocr = if (ai) runCatching { OcrText.recognizeOriented(bytes) }.getOrNull() else null
                documents.upload(ocr?.first ?: bytes, ai, loc?.first, loc?.second, ocr?.second)
                onUploaded(); doneCount = 1; onSuccess()
            } catch (e: Exception) {
                // Cancellation is rethrown so it propagates instead of showing up as an error
                // message.
                if (e is CancellationException) throw e
                errorMsg = e.message
            }
            busy = false
        }
    }

    fun uploadFile(bytes: ByteArray, filename: String, mediaType: String, ai: Boolean, useLocation: Boolean, onSuccess: () -> Unit) {
        if (busy) return
        busy = true; doneCount = null
        scope.launch {
            try {
                val loc = if (useLocation) LocationUtils.lastKnown(appContext) else null
                // Files skip OCR and send their name and media type instead.
                documents.upload(bytes, ai, loc?.first, loc?.second, null, filename, mediaType)
                onUploaded(); doneCount = 1; onSuccess()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                errorMsg = e.message
            }
            busy = false
        }
    }

    fun uploadBatch(uris: List<Uri>, ai: Boolean, useLocation: Boolean) {
        if (busy || uris.isEmpty()) return
        busy = true; doneCount = null
        scope.launch {
            // The location is read once and shared by every page in the batch.
            val loc = if (useLocation) LocationUtils.lastKnown(appContext) else null
            var ok = 0; val failed = mutableListOf<Uri>(); var firstError: String? = null
            for (uri in uris) {
                // Decoding and JPEG encoding run on IO. A null from either step marks the page
                // failed without calling upload.
                val bytes = withContext(Dispatchers.IO) { ImageUtils.decodeScaled(appContext, uri)?.let { ImageUtils.toJpeg(it) } }
                if (bytes == null) {
                    failed.add(uri); if (firstError == null) firstError = "Couldn't prepare an image."
                } else {
                    try {
                        val ocr = if (ai) runCatching { OcrText.recognizeOriented(bytes) }.getOrNull() else null
                        documents.upload(ocr?.first ?: bytes, ai, loc?.first, loc?.second, ocr?.second)
                        ok++
                    } catch (e: Exception) {
                        if (e is CancellationException) throw e
                        // Only the first error message is kept. For example, if 2 of 5 pages fail,
                        // doneCount becomes 3, failedPages holds those 2 pages, and errorMsg shows
                        // the first failure.
                        failed.add(uri); if (firstError == null) firstError = e.message
                    }
                }
            }
            // onUploaded runs even when every page failed. In that case doneCount stays null.
            onUploaded(); busy = false
            if (ok > 0) doneCount = ok
            failedPages = failed
            if (failed.isNotEmpty()) errorMsg = firstError
        }
    }

    /** Retries only the pages that failed in the last batch. */
    fun retryFailed(ai: Boolean, useLocation: Boolean) {
        if (busy) return
        // The list is copied, then cleared before the retry, so pages that fail again are the only
        // ones left in the next failedPages.
        val pending = failedPages
        failedPages = emptyList()
        uploadBatch(pending, ai, useLocation)
    }
}
