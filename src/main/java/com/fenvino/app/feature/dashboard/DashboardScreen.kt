package com.fenvino.app.feature.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.feature.account.InfoRow
import com.fenvino.app.feature.account.shareFile
import com.fenvino.app.model.DashboardSummary
import com.fenvino.app.ui.Fmt
import java.io.File
import kotlinx.coroutines.launch

/** The dashboard and the exports cover the approved receipts. */
private const val STATUS = "approved"

/** Sums of the approved receipts (total, by category, by currency) and their exports. */
@Composable
fun DashboardScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var summary by remember { mutableStateOf<DashboardSummary?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var exporting by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        try { summary = AppGraph.documentService.dashboard(STATUS, null, null, null, null) }
        catch (e: Exception) { error = e.message }
    }

    fun export(name: String, mime: String, download: suspend (File) -> File) {
        exporting = true
        scope.launch {
            try {
                val dir = File(context.cacheDir, "exports").apply { mkdirs() }
                shareFile(context, download(File(dir, name)), mime)
            } catch (e: Exception) { error = e.message }
            exporting = false
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.nav_dashboard), style = MaterialTheme.typography.titleLarge)
        val s = summary
        when {
            s == null -> if (error == null) CircularProgressIndicator()
            s.count == 0 -> Text(stringResource(R.string.dash_empty))
            else -> {
                Text(stringResource(R.string.dash_total, Fmt.money(s.total, s.currency), s.count),
                    style = MaterialTheme.typography.titleMedium)
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(stringResource(R.string.dash_by_category), style = MaterialTheme.typography.titleSmall)
                        s.byCategory.forEach { c ->
                            InfoRow(c.category, Fmt.money(c.amount, s.currency))
                            val originals = c.originals.joinToString(", ") { Fmt.money(it.amount, it.currency) }
                            Text(stringResource(R.string.dash_original, originals), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(stringResource(R.string.dash_by_currency), style = MaterialTheme.typography.titleSmall)
                        s.byCurrency.forEach { c ->
                            InfoRow(c.currency, Fmt.money(c.original, c.currency))
                            Text(stringResource(R.string.dash_converted, Fmt.money(c.base, s.currency)),
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
        OutlinedButton(enabled = !exporting, modifier = Modifier.fillMaxWidth(), onClick = {
            export("receipts.pdf", "application/pdf") { AppGraph.documentService.exportPdfTo(it, null, null, STATUS) }
        }) { Text(stringResource(R.string.dash_export_pdf)) }
        OutlinedButton(enabled = !exporting, modifier = Modifier.fillMaxWidth(), onClick = {
            export("receipts.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") {
                AppGraph.documentService.exportExcelTo(it, null, null, STATUS)
            }
        }) { Text(stringResource(R.string.dash_export)) }
        OutlinedButton(enabled = !exporting, modifier = Modifier.fillMaxWidth(), onClick = {
            export("receipts.zip", "application/zip") { AppGraph.documentService.exportZipTo(it, null, null, STATUS) }
        }) { Text(stringResource(R.string.dash_export_receipts)) }
    }

    error?.let { msg ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text(stringResource(R.string.ok)) } },
            text = { Text(msg) },
        )
    }
}
