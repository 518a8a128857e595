/*
 * Renders a padded column warning that a document's line-item sum and stated total differ, with
 * both amounts formatted in the document's currency. The banner always shows in the error colour.
 * An add-missing-item button follows only for unapproved documents whose items fall short, and
 * tapping it sets the caller-owned showAddItem state to true.
 */
package com.fenvino.app.feature.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenvino.app.R
import com.fenvino.app.model.Document
import com.fenvino.app.ui.Fmt

internal class DocumentDetailScreenColumnContent(
    private val document: Document,
    private val showAddItem: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(cardScope: ColumnScope) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Text(
          stringResource(
              R.string.odd_totals_banner,
              Fmt.money(document.itemsSum, document.currency),
              Fmt.money(document.totalAmount, document.currency),
          ),
          color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.bodyMedium,
      )
      // Amount by which the line items fall short of the document total
      val diff = (document.totalAmount ?: 0.0) - (document.itemsSum ?: 0.0)
      // Null amounts count as 0.0, and the 0.009 threshold ignores sub-cent gaps. For example, a
      // total of 100.00 with items of 95.50 gives a diff of 4.50, so the button shows. When the
      // items exceed the total, diff is negative and no button appears.
      if (document.status != "approved" && diff > 0.009) {
        OutlinedButton(onClick = { showAddItem.value = true }) {
          Text(stringResource(R.string.item_add_missing, Fmt.money(diff, document.currency)))
        }
      }
    }
  }
}
