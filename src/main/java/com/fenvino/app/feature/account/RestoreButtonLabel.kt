/*
 * Supplies the restore button's inner content by reading the caller's restoreBusy flag: while it
 * is true an 18 dp spinner replaces the localized label.
 */
package com.fenvino.app.feature.account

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

/** Restore button content: spinner while importing, else the label. */
@Composable
private fun RowScope.RestoreButtonLabel(restoreBusy: MutableState<Boolean>) {
    // Reading .value subscribes this composable to the flag, so flipping it elsewhere redraws the
    // button content.
    if (restoreBusy.value) {
        CircularProgressIndicator(Modifier.size(18.dp))
    } else {
        Text(stringResource(R.string.account_restore_btn))
    }
}
