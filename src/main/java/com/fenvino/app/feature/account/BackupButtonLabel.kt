/*
 * Supplies the backup button's inner content by reading the caller's backupBusy flag: while it is
 * true an 18 dp spinner replaces the localized label.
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

/** Backup button content: spinner while exporting, else the label. */
@Composable
private fun RowScope.BackupButtonLabel(backupBusy: MutableState<Boolean>) {
    // Reading .value subscribes this composable to the flag, so flipping it elsewhere redraws the
    // button content.
    if (backupBusy.value) {
        CircularProgressIndicator(Modifier.size(18.dp))
    } else {
        Text(stringResource(R.string.account_backup_btn))
    }
}
