package com.fenvino.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.UpdateChecker
import kotlinx.coroutines.launch

/** Offers a newer release: download it and open the installer, or put it off (remembered). */
@Composable
fun UpdateAvailableDialog(latest: UpdateChecker.Latest, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var downloading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = { if (!downloading) onDismiss() },
        title = { Text(stringResource(R.string.update_title)) },
        text = {
            Column {
                Text(stringResource(R.string.update_message))
                Text(latest.versionName)
                if (latest.notes.isNotBlank()) Text(latest.notes)
                if (failed) Text(stringResource(R.string.update_failed))
            }
        },
        confirmButton = {
            TextButton(
                enabled = !downloading,
                onClick = {
                    downloading = true; failed = false
                    scope.launch {
                        val uri = UpdateChecker.downloadApk(context, AppGraph.baseUrlStore.current, latest)
                        downloading = false
                        if (uri == null) failed = true
                        else { UpdateChecker.installApk(context, uri); onDismiss() }
                    }
                },
            ) { Text(stringResource(if (downloading) R.string.update_downloading else R.string.update_download)) }
        },
        dismissButton = {
            TextButton(enabled = !downloading, onClick = {
                UpdateChecker.dismiss(context, latest.versionCode)
                onDismiss()
            }) { Text(stringResource(R.string.update_later)) }
        },
    )
}
