package com.fenvino.app.feature.capture

import android.content.Context
import android.net.Uri

/** Reads the raw bytes of a URI, or null if it cannot be opened or read. */
internal fun readUriBytes(context: Context, uri: Uri): ByteArray? = runCatching {
    // A null stream yields null, and use closes the stream even when reading throws.
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
