package com.fenvino.app.feature.capture

/**
 * Hands the pending capture to the [UploadManager] and clears the picked image once it is queued.
 */
internal class CaptureUploadAction (
    private val manager: UploadManager,
    private val pending: androidx.compose.runtime.MutableState<String?>,
    private val busy: androidx.compose.runtime.MutableState<Boolean>,
    private val error: androidx.compose.runtime.MutableState<String?>,
    private val picked: androidx.compose.runtime.MutableState<Pair<ByteArray, androidx.compose.ui.graphics.ImageBitmap>?>,
    private val preview: androidx.compose.runtime.MutableState<androidx.compose.ui.graphics.ImageBitmap?>,
) : () -> kotlin.Unit {
    override fun invoke() {
        // Without a pending visibility value nothing is queued, and busy and error stay untouched.
        val p = pending.value ?: return
        busy.value = true
        error.value = null
        try {
            // Queue the item with the upload manager, which performs the actual upload.
            manager.addScreenItem(
                text = "",
                visibilitySetting = p,
                scheduledFor = null,
                upload = picked.value,
                local = preview.value,
            )
            // Cleared only after queuing returns; if it throws, the picked image and preview are
            // kept for a retry.
            picked.value = null
            preview.value = null
        } catch (e: Exception) {
            error.value = "Upload failed: ${e.message}"
        } finally {
            // Reset whether queuing succeeded or threw.
            busy.value = false
        }
    }
}
