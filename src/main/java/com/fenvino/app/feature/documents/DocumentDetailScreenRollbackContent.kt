/*
 * Shows either a small 18dp spinner or the rollback label inside a button row, depending on the
 * shared rollingBack state.
 */
package com.fenvino.app.feature.documents

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenvino.app.R

internal class DocumentDetailScreenRollbackContent(
    private val rollingBack: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(buttonScope: RowScope) {
    // Reading the MutableState here makes Compose recompose this content whenever the caller flips
    // rollingBack, swapping the label and the spinner.
    if (rollingBack.value) {
      CircularProgressIndicator(Modifier.size(18.dp))
    } else {
      Text(stringResource(R.string.detail_rollback))
    }
  }
}
