package com.fenvino.app.feature.capture

import android.content.Context
import android.net.Uri

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decodes a URI into a (jpegBytes, previewBitmap) pair, or null if it cannot be decoded. */
internal fun decodeUriResult(context: Context, uri: Uri): Pair<ByteArray, ImageBitmap>? {
    val bmp = ImageUtils.decodeScaled(context, uri) ?: return null
    // The uploaded JPEG bytes and the preview both come from the same scaled bitmap.
    return Pair(ImageUtils.toJpeg(bmp), bmp.asImageBitmap())
}
