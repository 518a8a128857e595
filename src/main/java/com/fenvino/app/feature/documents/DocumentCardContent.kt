/*
 * Renders a document's receipt details as a padded column of label and value rows. Optional fields
 * that are null produce no row, and blank country or time values are skipped as well. The class is
 * itself a @Composable (ColumnScope) -> Unit, so it can be passed wherever such a slot is
 * expected, and it reads only the Document given at construction. Tax rows come from the per-rate
 * VAT summary when there is one, otherwise from the single VAT amount. The total row is then
 * followed by optional conversion and exchange-rate rows.
 */
package com.fenvino.app.feature.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenvino.app.R
import com.fenvino.app.model.Document
import com.fenvino.app.ui.Fmt
import com.fenvino.app.ui.convertedTotal
import com.fenvino.app.ui.displayMerchant
import com.fenvino.app.ui.fxRateLine
import com.fenvino.app.ui.taxLabel

internal class DocumentCardContent(
    private val document: Document,
) : @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The merchant row is always present, filled from displayMerchant.
            DetailRow(stringResource(R.string.field_merchant), document.displayMerchant())
            // An empty or whitespace-only country code is dropped rather than shown as an empty
            // row.
            document.merchantCountry?.takeIf { value -> value.isNotBlank() }?.let { code ->
                DetailRow(stringResource(R.string.detail_country), code)
            }
            // A non-blank time is cut to its first five characters and added after a comma, so
            // "14:32:10" becomes ", 14:32" and the date row stays date-only otherwise.
            DetailRow(
                stringResource(R.string.field_date),
                Fmt.day(document.receiptDate) + (document.receiptTime?.takeIf { t ->
                    t.isNotBlank()
                }?.let { t -> ", ${t.take(5)}" }.orEmpty()),
            )
            document.receiptNumber?.let { number ->
                DetailRow(stringResource(R.string.detail_receipt_no), number)
            }
            document.category?.let { category ->
                DetailRow(stringResource(R.string.field_category), category)
            }
            if (document.vatSummary.isNotEmpty()) {
                document.vatSummary.forEach { line ->
                    val label = taxLabel(
                        document.merchantCountry,
                        document.currency,
                        line.rate,
                        stringResource(R.string.field_vat),
                    )
                    // A missing rate counts as 0 and prints as "0%". For example, 19.0 becomes
                    // "19%" while 7.7 stays "7.7%".
                    val pct = line.rate ?: 0.0
                    // Whole-number rates are shown without a decimal part
                    val pctText = if (pct % 1.0 == 0.0) pct.toInt().toString() else pct.toString()
                    DetailRow("$label $pctText%", Fmt.money(line.amount, document.currency))
                }
                // The VAT total row appears only for two or more summary lines, and only when
                // vatAmount is non-null.
                if (document.vatSummary.size > 1) {
                    document.vatAmount?.let { vat ->
                        DetailRow(
                            stringResource(R.string.vat_total),
                            Fmt.money(vat, document.currency),
                        )
                    }
                }
            } else {
                // With no summary lines, a single VAT row is labelled with the document-level
                // vatRate, and it is omitted when vatAmount is null.
                document.vatAmount?.let { vat ->
                    DetailRow(
                        taxLabel(
                            document.merchantCountry,
                            document.currency,
                            document.vatRate,
                            stringResource(R.string.field_vat),
                        ),
                        Fmt.money(vat, document.currency),
                    )
                }
            }
            // When an included amount exists, the full total follows it in brackets
            document.includedAmount?.let { included ->
                DetailRow(
                    stringResource(R.string.field_total),
                    Fmt.money(included, document.currency) +
                        " [" + Fmt.money(document.totalAmount, document.currency) + "]",
                )
            } ?: DetailRow(
                stringResource(R.string.field_total),
                Fmt.money(document.totalAmount, document.currency),
            )
            // Conversion and exchange-rate rows appear only when those helpers return a non-null
            // string.
            document.convertedTotal()?.let { value ->
                DetailRow(stringResource(R.string.detail_converted), value)
            }
            document.fxRateLine()?.let { rate ->
                DetailRow(stringResource(R.string.detail_fx_rate), rate)
            }
            document.paymentMethod?.let { method ->
                DetailRow(stringResource(R.string.field_payment), method)
            }
            // The capture timestamp from createdAt is always the last row.
            DetailRow(
                stringResource(R.string.detail_captured),
                Fmt.dateTime(document.createdAt),
            )
        }
    }
}
