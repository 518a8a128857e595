/*
 * Shows the account screen's info block: the stored server address, the app version name with its
 * build code, and a full-width button that starts an update check. The caller owns the three
 * MutableState holders and the coroutine scope. The button sets checking to true, then launches
 * checkForUpdates with those same holders, so any results land in state the caller reads.
 */
package com.fenvino.app.feature.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.fenvino.app.BuildConfig
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.UpdateChecker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Server info, build info and the update-check button. */
@Composable
private fun ColumnScope.AccountInfoColumnContent(
    checking: MutableState<Boolean>,
    updateInfo: MutableState<UpdateChecker.Latest?>,
    checkMsg: MutableState<Int?>,
    scope: CoroutineScope,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The server value is the base URL held by the app's baseUrlStore at the time this column
        // composes.
        InfoRow(stringResource(R.string.account_server_label), AppGraph.baseUrlStore.current)
        Text(
            "v${BuildConfig.VERSION_NAME} (build ${BuildConfig.VERSION_CODE})",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Manual update check; disabled while a check is running.
        OutlinedButton(
            onClick = {
                checking.value = true
                scope.launch { checkForUpdates(checking, checkMsg, updateInfo) }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !checking.value,
        ) {
            // The flag is set synchronously in onClick before the launch, so the next
            // recomposition both swaps the label for an 18 dp spinner and disables the button,
            // which blocks a second tap from starting a parallel check.
            if (checking.value) {
                CircularProgressIndicator(Modifier.size(18.dp))
            } else {
                Text(stringResource(R.string.update_check))
            }
        }
    }
}
