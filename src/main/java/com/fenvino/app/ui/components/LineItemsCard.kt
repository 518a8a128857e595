/*
 * Renders a document's line items in a card, each with a switch that marks it included or
 * excluded, plus an optional total of the included amounts. A toggle first hands the caller a new
 * list through onItemsChange, then sends the single change to AppGraph.documentService in a
 * coroutine. If that call throws, the list captured before the toggle is handed back. The card
 * reads the included state only from items, so the caller must store each list it receives and
 * pass it back in for a switch to move.
 */
package com.fenvino.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.model.LineItem
import com.fenvino.app.model.LineItemUpdate
import com.fenvino.app.ui.Fmt
import kotlinx.coroutines.launch

/**
 * Builds the secondary text from quantity and unit price, returning null when both are missing so
 * the caller skips that line.
 */
private fun qtyPriceLine(item: LineItem): String? {
    val qty = item.qty
    val qtyText = if (qty != null) {
        // Whole quantities drop the decimal part: 2.0 becomes "2", while 2.5 stays "2.5".
        if (qty == qty.toLong().toDouble()) qty.toLong().toString() else qty.toString()
    } else null
    val priceText = item.unitAmount?.let { Fmt.money(it, null) }
    return when {
        qtyText != null && priceText != null -> "$qtyText × $priceText"
        // A quantity without a price gives "Qty 2", a price alone gives just the formatted price,
        // and neither gives null.
        qtyText != null -> "Qty $qtyText"
        else -> priceText
    }
}

/** "Selected total" row: the sum of the included items,
 *  updating as they're toggled in the [LineItemsCard]. */
@Composable
fun SelectedTotalRow(items: List<LineItem>, currency: String?) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = stringResource(R.string.items_selected_total), fontWeight = FontWeight.Medium)
        // Only included items with a non-null amount count: amounts 10, null and 5, with the 5
        // excluded, sum to 10.
        Text(
            text = Fmt.money(items.filter { it.included }.mapNotNull { it.amount }.sum(), currency),
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * Line items of a document, each with a Switch (`included`).
 * Toggling one updates the local list and persists the change
 * via [DocumentService.updateLineItems]; on a persist failure the card reverts.
 */
@Composable
fun LineItemsCard(
    documentId: String,
    items: List<LineItem>,
    enabled: Boolean = true,
    currency: String? = null,
    showSelectedTotal: Boolean = true,
    onEdit: ((LineItem) -> Unit)? = null,
    onItemsChange: (List<LineItem>) -> Unit
) {
    // An empty list renders nothing at all, not even the card title or footer.
    if (items.isEmpty()) return
    val scope = rememberCoroutineScope()
    fun setIncluded(id: String, value: Boolean) {
        // Holds the list from the current composition, so a failed save restores exactly the state
        // before this toggle.
        val snapshot = items
        // Updates the list before the save completes, so the switch flips at once rather than
        // waiting on the service.
        onItemsChange(snapshot.map { if (it.id == id) it.copy(included = value) else it })
        scope.launch {
            // Any exception from the update makes the caller receive the snapshot again, undoing
            // the flip.
            runCatching {
                // Only the toggled item's id and new value are sent, not the whole list.
                AppGraph.documentService.updateLineItems(documentId, listOf(LineItemUpdate(id, value)))
            }.onFailure { onItemsChange(snapshot) } // revert on failure
        }
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.items_title), style = MaterialTheme.typography.titleSmall)
            // The divider belongs to the total row and is hidden along with it.
            if (showSelectedTotal) {
                SelectedTotalRow(items, currency)
                HorizontalDivider()
            }
            items.forEach { item ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Column(Modifier.weight(1f)) {
                        // Excluded items keep their row but are dimmed and struck through, and a
                        // missing description shows "Item".
                        Text(
                            item.description ?: "Item",
                            color = if (item.included) MaterialTheme.colorScheme.onSurface
                                    else MaterialTheme.colorScheme.onSurfaceVariant,
                            textDecoration = if (item.included) null
                                             else TextDecoration.LineThrough
                        )
                        qtyPriceLine(item)?.let { text ->
                            Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // The VAT line appears only when a VAT amount exists, with the rate
                        // appended when present: 20.0 shows as "20%", 7.5 as "7.5%".
                        item.vatAmount?.let { v ->
                            Text(
                                stringResource(R.string.items_vat, Fmt.money(v, null)) +
                                    (item.vatRate?.let { " · ${if (it % 1.0 == 0.0) it.toInt() else it}%" } ?: ""),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // Per-item amounts are formatted with a null currency, unlike the total, which
                    // uses the currency parameter.
                    item.amount?.let { Text(Fmt.money(it, null)) }
                    if (onEdit != null) {
                        IconButton(onClick = { onEdit(item) }) {
                            Icon(Icons.Filled.Edit, contentDescription = stringResource(R.string.detail_edit))
                        }
                    }
                    // The enabled flag applies only to the switch; the edit button stays clickable
                    // whenever onEdit is given.
                    Switch(
                        checked = item.included,
                        onCheckedChange = { setIncluded(item.id, it) },
                        enabled = enabled
                    )
                }
            }
            Text(
                text = stringResource(R.string.items_footer),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
