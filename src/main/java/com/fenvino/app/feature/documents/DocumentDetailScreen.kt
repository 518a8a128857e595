/*
 * Shows one document loaded by id from AppGraph.documentService, with its photo, note, duplicate
 * warning, line items, review flags and actions to roll back approval, re-read, report and delete
 * it. All state lives in remembered variables of the main composable, and each action helper
 * launches on the composition's coroutine scope and writes back either the returned document or an
 * error message. Boolean flags set by buttons open the confirmation and edit dialogs, which are
 * composed after the Scaffold. The load routine runs when the id changes and again after the
 * review view closes. ItemEditDialog serves both editing an item and adding the missing amount,
 * and DetailRow lays out one label/value pair.
 */
package com.fenvino.app.feature.documents

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.feature.review.ReviewScreen
import com.fenvino.app.model.Document
import com.fenvino.app.model.LineItem
import com.fenvino.app.model.LineItemUpdate
import com.fenvino.app.ui.Fmt
import com.fenvino.app.ui.ItemsCard
import com.fenvino.app.ui.components.ZoomableImageDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * When onOpenDuplicate is null, the duplicate links still render but tapping them does nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentDetailScreen(
    documentId: String,
    onBack: () -> Unit,
    onOpenDuplicate: ((String) -> Unit)? = null,
) {
    // Coroutines started here are cancelled when the screen leaves composition, so a request still
    // running then never writes its result.
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load, and all document content below is drawn only
    // while it is non-null.
    var doc by remember { mutableStateOf<Document?>(null) }
    var duplicates by remember { mutableStateOf<List<Document>>(emptyList()) }
    // Kept across reloads, so load fetches the photo only while this is still null.
    var imageBytes by remember { mutableStateOf<ByteArray?>(null) }
    // The document could not be loaded (as opposed to errors from actions)
    var loadFailed by remember { mutableStateOf(false) }
    // A non-null message opens the error dialog, and dismissing that dialog sets it back to null.
    var error by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }
    var noteSaving by remember { mutableStateOf(false) }
    // Picks the note button's label, so it must be true only while the shown text matches what the
    // server accepted.
    var noteSaved by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    var rollingBack by remember { mutableStateOf(false) }
    var reparsing by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }
    var showRollback by remember { mutableStateOf(false) }
    var showReport by remember { mutableStateOf(false) }
    var showReview by remember { mutableStateOf(false) }
    var zoomImage by remember { mutableStateOf(false) }
    // Can stay null after a successful report, and the confirmation dialog then leaves out the
    // ticket line and the copy button.
    var reportTicket by remember { mutableStateOf<String?>(null) }
    var reportDone by remember { mutableStateOf(false) }
    // Edit an item, or take over the missing amount as an item
    var showMissing by remember { mutableStateOf(false) }
    // A non-null item opens the edit dialog for that row, and setting it to null closes the
    // dialog.
    var editItem by remember { mutableStateOf<LineItem?>(null) }

    // Clears loadFailed first, so a retry hides the failure text while it runs and sets it again
    // only if this attempt fails too.
    suspend fun load() {
        loadFailed = false
        try {
            val d = AppGraph.documentService.get(documentId)
            doc = d
            // Duplicates are loaded only when suspected; a failure gives an empty list.
            duplicates = if (d.possibleDuplicate) {
                try { AppGraph.documentService.duplicates(documentId) }
                catch (e: Throwable) { emptyList() }
            } else emptyList()
            // A failed photo fetch leaves the bytes null, so no image is shown and the next load
            // tries again.
            if (d.hasPhoto && imageBytes == null) {
                imageBytes = try { AppGraph.documentService.image(documentId) }
                catch (e: Throwable) { null }
            }
        } catch (e: Exception) {
            // Without a document it counts as not loadable, otherwise only an error message.
            if (doc == null) loadFailed = true else error = e.message
        }
    }

    // Keyed on the id, so a different documentId starts a fresh load, and recomposition alone does
    // not.
    LaunchedEffect(documentId) { load() }
    // Keyed on the id and not the whole document, so item updates, rollback or reparse that
    // replace doc with the same id keep the user's unsaved note text.
    LaunchedEffect(doc?.id) { doc?.let { note = it.note.orEmpty() } }

    // Sends the note trimmed, and a blank note goes as null, so "  " clears the note on the
    // server.
    fun saveNote() {
        // Resets the saved marker so the button shows the save label until this request succeeds.
        // Editing the text also resets it, and text edited while this request runs stays unsaved.
        noteSaving = true; noteSaved = false
        // Snapshot of the text at send time, compared later to tell whether the user typed more
        // while the request ran.
        val sent = note
        scope.launch {
            try {
                AppGraph.documentService.updateNote(documentId, sent.trim().ifEmpty { null })
                // If the text changed meanwhile, for example "abc" was sent but the field now
                // reads "abcd", the label stays on save.
                noteSaved = note == sent
            } catch (e: Exception) { error = e.message }
            noteSaving = false
        }
    }

    // The flag blocks a second delete while one is running. On success it stays set because onBack
    // leaves the screen, and on failure it is reset so the button works again.
    fun deleteDoc() {
        if (deleting) return;  deleting = true
        scope.launch {
            try { AppGraph.documentService.delete(documentId); onBack() }
            catch (e: Exception) { error = e.message; deleting = false }
        }
    }

    // The response is the whole document; it replaces the view.
    fun applyItemUpdate(update: LineItemUpdate) {
        // Sends a single-element list. Item edits, deletions and added items all take this path,
        // and a failure keeps the old document on screen.
        scope.launch {
            try {
                doc = AppGraph.documentService.updateLineItems(documentId, listOf(update))
            } catch (e: Exception) { error = e.message }
        }
    }

    // Report to the server; the response is the ticket number.
    fun report() {
        // Disables the report button and shows "…" in its label until the request ends, whether it
        // succeeds or fails.
        reporting = true
        scope.launch {
            try {
                reportTicket = AppGraph.documentService.report(documentId)
                reportDone = true
            } catch (e: Exception) { error = e.message }
            reporting = false
        }
    }

    // The returned document replaces the view, so the approved-only rollback button disappears or
    // stays according to the status the server sends back.
    fun rollback() {
        rollingBack = true
        scope.launch {
            try { doc = AppGraph.documentService.unapprove(documentId) }
            catch (e: Exception) { error = e.message }
            rollingBack = false
        }
    }

    fun reparse() {
        // Start a new read, then follow up with GET.
        reparsing = true
        scope.launch {
            try {
                AppGraph.documentService.reparse(documentId)
                // Poll up to 45× every 3 s while it is still processing.
                var d = AppGraph.documentService.get(documentId)
                var i = 0
                // The first GET runs immediately, then up to 45 more follow at 3 s intervals,
                // about 135 s at most. If the document is still processing after that, it is shown
                // anyway and the reparse button stays disabled through d.processing.
                while (d.processing && i < 45) {
                    delay(3000); d = AppGraph.documentService.get(documentId); i++
                }
                doc = d
            } catch (e: Exception) { error = e.message }
            reparsing = false
        }
    }

    // The review view replaces the screen; afterwards it reloads.
    if (showReview) {
        // With showReview set but no document yet, this block is skipped and the normal screen is
        // drawn.
        doc?.let {
            ReviewScreen(it) {
                showReview = false
                scope.launch { load() }
            }
            // Returns before the Scaffold and every dialog, so nothing else of this screen is
            // composed while the review view is shown.
            return
        }
    }

    // Decodes again only when the bytes change. Undecodable bytes give null, which hides the photo
    // and keeps the zoom dialog closed.
    val bitmap = remember(imageBytes) { imageBytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Dokument")
                },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.a11y_back)) }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            doc?.let { d ->
                // Photo (tap = large)
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap, contentDescription = "Foto",
                        modifier = Modifier.fillMaxWidth()
                            .clickable { zoomImage = true },
                        contentScale = ContentScale.Fit,
                    )
                }
                // Take back the approval; the server checks the permission.
                if (d.status == "approved") {
                    // Only opens the confirmation dialog, and rollback starts from its confirm
                    // button.
                    Button(
                        onClick = { showRollback = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !rollingBack,
                    ) {
                        if (rollingBack) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                        else Text(stringResource(R.string.detail_rollback))
                    }
                }
                // Have the photo read again
                Button(
                    onClick = { reparse() },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !reparsing && !d.processing,
                ) {
                    // Shows the spinner while this screen's reparse request runs or while the
                    // server reports the document as still processing.
                    if (reparsing || d.processing) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                    else Text(stringResource(R.string.detail_reparse))
                }

                // Note: free text, saved on its own with its button; the data card below is read-only.
                OutlinedTextField(
                    value = note,
                    onValueChange = { note = it; noteSaved = false },
                    label = { Text(stringResource(R.string.detail_notes)) },
                    singleLine = false, minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Disabled while a save runs, so saves cannot overlap. The label switches to the
                // saved text only after a successful save of unchanged text.
                TextButton(onClick = { saveNote() }, enabled = !noteSaving) {
                    Text(stringResource(if (noteSaved) R.string.detail_note_saved else R.string.detail_note_save))
                }

                // Duplicate warning above the data, with links to the matches.
                if (duplicates.isNotEmpty()) {
                    // Shown only when load found duplicates, which happens only for documents
                    // flagged as possible duplicates.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                        ),
                    ) {
                        Column(Modifier.padding(12.dp)) {
                            Text(
                                stringResource(R.string.duplicate_banner),
                                style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.onErrorContainer,
                            )
                            Text(
                                stringResource(R.string.duplicate_hint),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            duplicates.forEach { dup ->
                                TextButton(onClick = { onOpenDuplicate?.invoke(dup.id) }) {
                                    // Names the match by merchant, then by original filename, then
                                    // by the word "Dokument", followed by its formatted amount and
                                    // date.
                                    Text("${dup.merchant ?: dup.originalFilename ?: "Dokument"} · ${Fmt.money(dup.totalAmount, dup.currency)} ${Fmt.day(dup.receiptDate)}")
                                }
                            }
                        }
                    }
                }

                // Data
                Card(modifier = Modifier.fillMaxWidth()) { DocumentCardContent(d)(this) }

                // Items: receipt total vs. sum of the items.
                ItemsCard(
                    doc = d,
                    onAddMissing = { showMissing = true },
                    onEdit = { editItem = it },
                )

                // Review flags (the receipt is in, some things are still open)
                if (d.reviewFlags.isNotEmpty()) {
                    // Lists the raw flag strings, and its button opens the review view, which
                    // replaces this screen until it closes.
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(12.dp)) {
                            Text(text = "Zu klären", style = MaterialTheme.typography.titleSmall)
                            d.reviewFlags.forEach { flag ->
                                Text(text = "• $flag", style = MaterialTheme.typography.bodySmall)
                            }
                            TextButton(onClick = { showReview = true }) { Text("Prüfen") }
                        }
                    }
                }

                // Request the original: visible only in focusMode, with a hint line.
                if (d.focusMode) {
                    // Opens a confirmation dialog first, and report runs only after the user
                    // confirms.
                    OutlinedButton(
                        onClick = { showReport = true },
                        enabled = !reporting,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (reporting) "…" else stringResource(R.string.detail_report)) }
                    Text(
                        text = stringResource(R.string.report_disclaimer),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // Processing time, if present
                d.processingMs?.let { ms ->
                    Text(
                        text = stringResource(R.string.processing_time, "%.1f".format(ms / 1000.0)),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                // Opens the delete confirmation. It is disabled while a delete is running.
                OutlinedButton(
                    onClick = { showDelete = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !deleting,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) { Text("Dieses Dokument löschen") }
            }
            // Before the first load finishes, neither the content nor this text shows. This
            // appears only after a first load has failed without any document.
            if (doc == null && loadFailed) {
                Text("Nicht gefunden oder keine Berechtigung.")
                // Retries the same load, which clears the failure flag while it runs.
                TextButton(onClick = { scope.launch { load() } }) { Text("Erneut laden") }
            }
        }
    }

    // Edit an item (click on a row)
    editItem?.let { item ->
        ItemEditDialog(
            title = stringResource(R.string.item_edit),
            initialDesc = item.description ?: "",
            initialAmount = item.amount?.let { "%.2f".format(it) } ?: "",
            canDelete = true,
            onDismiss = { editItem = null },
            onSave = { desc, amount ->
                editItem = null
                applyItemUpdate(LineItemUpdate(id = item.id, description = desc, amount = amount))
            },
            onDelete = {
                editItem = null
                applyItemUpdate(LineItemUpdate(id = item.id, delete = true))
            },
        )
    }

    // Take over the difference as an item – amount prefilled, editable
    if (showMissing) {
        // Read once here and captured by onSave, so the VAT rate comes from the document that was
        // shown when the dialog was drawn.
        val d = doc
        val total = d?.totalAmount ?: 0.0
        val sum = d?.itemsSum ?: 0.0
        // Clamped so the prefill is never negative. A total of 12.50 with items summing to 10.00
        // prefills 2.50, and items summing to 13.00 prefill 0.00.
        val missing = (total - sum).coerceAtLeast(0.0)
        ItemEditDialog(
            title = stringResource(R.string.item_add_missing, Fmt.money(missing, d?.currency)),
            initialDesc = stringResource(R.string.item_missing_default),
            initialAmount = "%.2f".format(missing),
            canDelete = false,
            onDismiss = { showMissing = false },
            onDelete = {},
            onSave = { desc, amount ->
                showMissing = false
                // Extract the VAT share from the gross amount.
                val vatRate = d?.vatRate
                val vatAmount = if (vatRate != null && vatRate > 0) {
                    // Takes the VAT share out of a gross amount at a percent rate and rounds it to
                    // cents. For 2.50 at 19, 19 × 2.50 / 119 = 0.39916, then 39.916 rounds to 40,
                    // giving 0.40. With no rate or a rate of zero, neither rate nor amount is
                    // sent.
                    Math.round(vatRate * amount / (vatRate + 100.0) * 100.0) / 100.0
                } else null
                applyItemUpdate(LineItemUpdate(
                    description = desc, amount = amount,
                    vatRate = if (vatAmount != null) vatRate else null, vatAmount = vatAmount,
                ))
            },
        )
    }

    if (showReport) {
        // Closes itself before report starts, so the button state and, later, the result dialog
        // show the progress.
        AlertDialog(onDismissRequest = { showReport = false },
            confirmButton = {
                TextButton(onClick = { showReport = false; report() }) { Text(stringResource(R.string.detail_report)) }
            },
            dismissButton = {
                TextButton(onClick = { showReport = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.detail_report)) },
            text = { Text(stringResource(R.string.report_disclaimer)) },
        )
    }
    if (showDelete) {
        // The confirm button closes this dialog and then starts deleteDoc.
        AlertDialog(onDismissRequest = { showDelete = false },
            confirmButton = {
                TextButton(onClick = { showDelete = false; deleteDoc() }) { Text("Löschen") }
            },
            dismissButton = {
                TextButton(onClick = { showDelete = false }) { Text("Abbrechen") }
            },
            title = { Text("Dokument löschen?") },
            text = { Text("Dieses Dokument wird unwiderruflich gelöscht.") },
        )
    }
    if (showRollback) {
        // Confirming runs rollback, which replaces the document with the server's response.
        AlertDialog(onDismissRequest = { showRollback = false },
            confirmButton = {
                TextButton(onClick = { showRollback = false; rollback() }) { Text(stringResource(R.string.detail_rollback)) }
            },
            dismissButton = {
                TextButton(onClick = { showRollback = false }) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.detail_rollback)) },
            text = { Text(stringResource(R.string.rollback_body)) },
        )
    }
    // Opens only after a successful report, and dismissing it clears only this flag, not the
    // ticket.
    if (reportDone) {
        // Read during composition, because the composition local cannot be read inside the click
        // handler.
        val clipboard = LocalClipboardManager.current
        val ticket = reportTicket
        AlertDialog(onDismissRequest = { reportDone = false },
            confirmButton = {
                TextButton(onClick = { reportDone = false }) { Text("OK") }
            },
            dismissButton = {
                if (ticket != null) {
                    // Copies only the ticket string, without the label text around it.
                    TextButton(onClick = { clipboard.setText(AnnotatedString(ticket)) }) { Text("Ticket kopieren") }
                }
            },
            title = { Text("Meldung gesendet") },
            text = {
                Text(
                    if (ticket != null) stringResource(R.string.report_sent_body) + "\n\n" + stringResource(R.string.report_ticket_label, ticket)
                    else stringResource(R.string.report_sent_body)
                )
            },
        )
    }

    // Any action's failure lands here. A newer error overwrites an older one that has not been
    // dismissed.
    error?.let { msg ->
        AlertDialog(onDismissRequest = { error = null },
            confirmButton = {
                TextButton(onClick = { error = null }) { Text("OK") }
            },
            title = { Text("Fehler") },
            text = { Text(msg) },
        )
    }

    // Show the photo large
    if (zoomImage && bitmap != null) {
        // Needs the decoded bitmap, so tapping never opens the zoom when decoding failed.
        ZoomableImageDialog(bitmap = bitmap, onDismiss = { zoomImage = false })
    }
}

/**
 * Puts the label at the start in the muted color and the value at the end, both aligned to the top
 * when either wraps.
 */
@Composable
internal fun DetailRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text = value)
    }
}

/** One dialog for "take over the missing amount" and "edit an item". */
@Composable
private fun ItemEditDialog(
    title: String,
    initialDesc: String,
    initialAmount: String,
    canDelete: Boolean,
    onDismiss: () -> Unit,
    onDelete: () -> Unit,
    onSave: (description: String, amount: Double) -> Unit,
) {
    // Remembered without keys. The dialog leaves composition when it closes, so each opening
    // starts again from the initial values.
    var desc by remember { mutableStateOf(initialDesc) }
    var amount by remember { mutableStateOf(initialAmount) }
    // Turns a comma into a point before parsing, so "2,50" gives 2.5. "1.234,50" becomes
    // "1.234.50", does not parse, and keeps save disabled.
    val parsed = amount.replace(",", ".").toDoubleOrNull()
    // Save needs both a parsed amount and a non-blank description, and it passes the description
    // trimmed.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = desc, onValueChange = { desc = it },
                    label = { Text("Beschreibung") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = amount, onValueChange = { amount = it },
                    label = { Text("Betrag (EUR)") },
                    singleLine = true,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { parsed?.let { onSave(desc.trim(), it) } },
                enabled = parsed != null && desc.isNotBlank(),
            ) { Text("Speichern") }
        },
        dismissButton = {
            Row {
                // Only the edit dialog offers delete, and the missing-amount dialog passes false
                // and an empty handler.
                if (canDelete) {
                    TextButton(onClick = onDelete) { Text("Löschen") }
                }
                TextButton(onClick = onDismiss) { Text("Abbrechen") }
            }
        },
    )
}
