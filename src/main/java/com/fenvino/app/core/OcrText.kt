package com.fenvino.app.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * On-device Latin text recognition via ML Kit, and a "smart rotate" that keeps
 * whichever of the four 90° orientations reads best (most letters and digits).
 * No cropping — just orientation.
 */
object OcrText {

    private val recognizer: TextRecognizer by lazy {
        TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
    }

    /** Recognize text in a JPEG as-is; returns "" if the JPEG can't be decoded. */
    suspend fun recognize(jpeg: ByteArray): String {
        val bmp = decode(jpeg) ?: return ""
        return recognizeAt(bmp, 0)
    }

    /**
     * Try each 90° rotation; return the JPEG + text from the orientation that
     * reads best. Rotates only if the gain over no-rotation is meaningful.
     */
    suspend fun recognizeOriented(jpeg: ByteArray): Pair<ByteArray, String> {
        // Undecodable input comes back unchanged with empty text.
        val bmp = decode(jpeg) ?: return jpeg to ""
        val baseText = recognizeAt(bmp, 0)
        var best = baseText
        var bestDeg = 0
        for (deg in intArrayOf(90, 180, 270)) {
            val t = recognizeAt(bmp, deg)
            // Strict comparison keeps the earlier orientation on ties, so 0° wins any tie.
            if (score(t) > score(best)) { best = t; bestDeg = deg }
        }
        // Only rotate if a real improvement: meaningful text and clearly better
        // than the unrotated read (avoid flipping on noise).
        if (bestDeg == 0 || score(best) < 20 || score(best) < score(baseText) * 3 / 2) {
            return jpeg to baseText
        }
        // Reached only when the best rotated read scores at least 20 and at least 1.5× the
        // unrotated score, using integer math; e.g. base 30 needs 45, base 0 needs 20.
        val rotated = withContext(Dispatchers.Default) {
            val m = Matrix().apply { postRotate(bestDeg.toFloat()) }
            val out = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            ByteArrayOutputStream().apply {
                out.compress(Bitmap.CompressFormat.JPEG, 95, this)
            }.toByteArray()
        }
        return rotated to best
    }

    private fun score(text: String): Int = text.count { it.isLetterOrDigit() }

    private suspend fun decode(jpeg: ByteArray): Bitmap? =
        withContext(Dispatchers.Default) {
            runCatching { BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) }.getOrNull()
        }

    private suspend fun recognizeAt(bmp: Bitmap, rotationDegrees: Int): String =
        suspendCancellableCoroutine { cont ->
            val image = InputImage.fromBitmap(bmp, rotationDegrees)
            // A failed recognition yields "" and scores 0, so it never beats a successful read.
            recognizer.process(image)
                .addOnSuccessListener { cont.resume(it.text) }
                .addOnFailureListener { cont.resume("") }
        }
}
