package com.fenvino.app.feature.dashboard

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import com.fenvino.app.model.Facets
import com.fenvino.app.ui.Fmt
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.launch

/** The dashboard and the exports cover the approved receipts. */
private const val STATUS = "approved"

/** The period chips; each but "all" runs from its first day to today. */
private val PERIODS = listOf(R.string.filter_all, R.string.period_week, R.string.period_month, R.string.period_quarter, R.string.period_year)

/** First day (ISO date) of [period] around [today]: Monday, the month's, quarter's or year's first; null for all. */
private fun periodStart(period: Int, today: LocalDate): String? = when (period) {
    R.string.period_week -> today.with(DayOfWeek.MONDAY)
    R.string.period_month -> today.withDayOfMonth(1)
    R.string.period_quarter -> today.withDayOfMonth(1).withMonth((today.monthValue - 1) / 3 * 3 + 1)
    R.string.period_year -> today.withDayOfYear(1)
    else -> null
}?.toString()

/**
 * Sums of the approved receipts (total, by category, by currency) and their exports, both over
 * the chosen period, category and payment method.
 */
@Composable
fun DashboardScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var summary by remember { mutableStateOf<DashboardSummary?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var exporting by remember { mutableStateOf(false) }
    var facets by remember { mutableStateOf(Facets()) }
    var period by remember { mutableStateOf(R.string.filter_all) }
    var category by remember { mutableStateOf<String?>(null) }
    var payment by remember { mutableStateOf<String?>(null) }
    val today = LocalDate.now()
    val from = periodStart(period, today)
    val to = from?.let { today.toString() }

    LaunchedEffect(Unit) { runCatching { facets = AppGraph.documentService.facets() } }
    LaunchedEffect(from, category, payment) {
        try { summary = AppGraph.documentService.dashboard(STATUS, from, to, category, payment) }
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
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PERIODS.forEach { p ->
                FilterChip(selected = period == p, onClick = { period = p }, label = { Text(stringResource(p)) })
            }
        }
        FilterMenu(category, stringResource(R.string.filter_all_categories), facets.categories) { category = it }
        FilterMenu(payment, stringResource(R.string.filter_all_payments), facets.paymentMethods) { payment = it }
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
            export("receipts.pdf", "application/pdf") { AppGraph.documentService.exportPdfTo(it, from, to, STATUS, category, payment) }
        }) { Text(stringResource(R.string.dash_export_pdf)) }
        OutlinedButton(enabled = !exporting, modifier = Modifier.fillMaxWidth(), onClick = {
            export("receipts.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") {
                AppGraph.documentService.exportExcelTo(it, from, to, STATUS, category, payment)
            }
        }) { Text(stringResource(R.string.dash_export)) }
        OutlinedButton(enabled = !exporting, modifier = Modifier.fillMaxWidth(), onClick = {
            export("receipts.zip", "application/zip") { AppGraph.documentService.exportZipTo(it, from, to, STATUS, category, payment) }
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

/** A menu of [options] under [allLabel] (no filter, null); shows the chosen one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterMenu(selected: String?, allLabel: String, options: List<String>, onSelect: (String?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }) {
        OutlinedTextField(
            value = selected ?: allLabel, onValueChange = {}, readOnly = true,
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
            modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            (listOf(null) + options).forEach { option ->
                DropdownMenuItem(text = { Text(option ?: allLabel) }, onClick = { open = false; onSelect(option) })
            }
        }
    }
}
