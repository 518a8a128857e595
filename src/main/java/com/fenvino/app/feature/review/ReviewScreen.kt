package com.fenvino.app.feature.review

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.model.Document
import com.fenvino.app.model.Facets
import com.fenvino.app.model.ReceiptFields
import com.fenvino.app.ui.convertedTotal
import com.fenvino.app.ui.fxRateLine
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch

private fun Double?.text() = this?.let { "%.2f".format(Locale.US, it) }.orEmpty()
private fun String.amount(): Double? = trim().replace(",", ".").toDoubleOrNull()

/**
 * Checks and completes the recognised fields of [doc], then approves it. Merchant, date, total and
 * currency are required; [onDone] returns to the document (also on back, without saving).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReviewScreen(doc: Document, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val merchant = remember { mutableStateOf(doc.merchant.orEmpty()) }
    val country = remember { mutableStateOf(doc.merchantCountry.orEmpty()) }
    val date = remember { mutableStateOf(doc.receiptDate.orEmpty()) }
    val total = remember { mutableStateOf(doc.totalAmount.text()) }
    val currency = remember { mutableStateOf(doc.currency.orEmpty()) }
    val vat = remember { mutableStateOf(doc.vatAmount.text()) }
    val vatRate = remember { mutableStateOf(doc.vatRate?.toString().orEmpty()) }
    val category = remember { mutableStateOf(doc.category.orEmpty()) }
    val payment = remember { mutableStateOf(doc.paymentMethod.orEmpty()) }
    var facets by remember { mutableStateOf(Facets()) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val errSave = stringResource(R.string.review_error_save)

    LaunchedEffect(doc.id) { runCatching { AppGraph.documentService.facets() }.onSuccess { facets = it } }
    BackHandler(onBack = onDone)

    val validDate = runCatching { LocalDate.parse(date.value.trim()) }.isSuccess
    val complete = merchant.value.isNotBlank() && validDate && total.value.amount() != null &&
        currency.value.trim().length == 3

    fun approve() {
        saving = true; error = null
        val fields = ReceiptFields(
            merchant = merchant.value.trim(),
            merchantCountry = country.value.trim().uppercase().ifEmpty { null },
            receiptDate = date.value.trim(),
            totalAmount = total.value.amount(),
            currency = currency.value.trim().uppercase(),
            vatAmount = vat.value.amount(),
            vatRate = vatRate.value.amount(),
            category = category.value.trim().ifEmpty { null },
            paymentMethod = payment.value.trim().ifEmpty { null },
        )
        scope.launch {
            try {
                AppGraph.documentService.approve(doc.id, fields)
                onDone()
            } catch (e: Exception) {
                error = "$errSave ${e.message.orEmpty()}"
            }
            saving = false
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        IconButton(onClick = onDone) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.a11y_back))
        }
        Text(stringResource(R.string.review_title), style = MaterialTheme.typography.titleLarge)
        if (!complete) Text(stringResource(R.string.review_required_edit), color = MaterialTheme.colorScheme.error)
        Field(stringResource(R.string.field_merchant), merchant, required = true)
        Field(stringResource(R.string.field_date), date, required = true, hint = stringResource(R.string.field_date_hint))
        Field(stringResource(R.string.field_total), total, required = true, number = true)
        Field(stringResource(R.string.field_currency), currency, required = true)
        Field(stringResource(R.string.field_merchant_country), country)
        Field(stringResource(R.string.field_vat), vat, number = true)
        Field(stringResource(R.string.field_vat) + " %", vatRate, number = true)
        val rate = vatRate.value.amount()
        val max = facets.vatMaxRate
        if (rate != null && max != null && rate > max) {
            Text(stringResource(R.string.review_vat_warn, max.toString()), color = MaterialTheme.colorScheme.error)
        }
        Choice(stringResource(R.string.field_category), category, facets.categories)
        Choice(stringResource(R.string.field_payment), payment, facets.paymentMethods)
        doc.convertedTotal()?.let { Text(stringResource(R.string.review_converted, it)) }
        doc.fxRateLine()?.let { Text(stringResource(R.string.review_rate, it), style = MaterialTheme.typography.bodySmall) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = { approve() }, enabled = complete && !saving, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.review_approve))
        }
    }
}

@Composable
private fun Field(label: String, state: MutableState<String>, required: Boolean = false, number: Boolean = false, hint: String? = null) {
    OutlinedTextField(
        value = state.value, onValueChange = { state.value = it },
        label = { Text(label) },
        placeholder = hint?.let { { Text(it) } },
        supportingText = if (required) { { Text(stringResource(R.string.review_required)) } } else null,
        isError = required && state.value.isBlank(),
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
    )
}

/** A text field whose menu offers the server's choices; any other text is kept as typed. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Choice(label: String, state: MutableState<String>, options: List<String>) {
    var open by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = open, onExpandedChange = { open = it }) {
        OutlinedTextField(
            value = state.value, onValueChange = { state.value = it },
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(open) },
            singleLine = true, modifier = Modifier.menuAnchor().fillMaxWidth(),
        )
        ExposedDropdownMenu(expanded = open && options.isNotEmpty(), onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { state.value = option; open = false })
            }
        }
    }
}
