/*
 * Draws a back-arrow icon button that calls the supplied onBack callback when tapped.
 */
package com.fenvino.app.feature.documents

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class DocumentDetailScreenBackButton(
    private val onBack: () -> Unit,
) {
  @Composable
  operator fun invoke() {
    // A null content description leaves the arrow icon without a label for accessibility services.
    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null) }
  }
}
