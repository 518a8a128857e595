/*
 * Draws the inside of a note save button. It shows a small spinner while a save is in progress,
 * and otherwise a label that switches between the "saved" and "save" strings. Both flags are held
 * as MutableState and are checked through isNoteSaving and isNoteSaved each time the content
 * composes.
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

private class NoteSaveButtonContent(
    private val noteSaving: MutableState<Boolean>,
    private val noteSaved: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(button: RowScope) {
        when {
            // Saving is tested first, so the spinner wins even if the saved flag is also true.
            isNoteSaving(noteSaving) ->
                CircularProgressIndicator(modifier = Modifier.size(18.dp))
            else -> Text(
                stringResource(
                    if (isNoteSaved(noteSaved)) R.string.detail_note_saved
                    else R.string.detail_note_save,
                ),
            )
        }
    }
}
