package com.fenvino.app.ui

import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.fenvino.app.feature.documents.DocumentDetailScreenColumnContent
import com.fenvino.app.model.Document
import com.fenvino.app.model.LineItem
import com.fenvino.app.ui.components.LineItemsCard

/**
 * The document's line items: when they don't add up to the total, the mismatch banner with the
 * offer to add the missing amount as an item; then the items with their switches.
 */
@Composable
fun ItemsCard(doc: Document, onAddMissing: () -> Unit, onEdit: (LineItem) -> Unit) {
    if (doc.itemsTotalMismatch) {
        val addMissing = remember { mutableStateOf(false) }
        LaunchedEffect(addMissing.value) {
            if (addMissing.value) { addMissing.value = false; onAddMissing() }
        }
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
        ) { DocumentDetailScreenColumnContent(doc, addMissing)(this) }
    }
    // The switches change this copy at once; a new document from the server replaces it.
    var items by remember(doc.lineItems) { mutableStateOf(doc.lineItems) }
    LineItemsCard(
        documentId = doc.id,
        items = items,
        currency = doc.currency,
        onEdit = onEdit,
        onItemsChange = { items = it },
    )
}
