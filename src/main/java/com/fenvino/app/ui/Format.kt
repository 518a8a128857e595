package com.fenvino.app.ui

import com.fenvino.app.model.Document
import java.util.Locale

/**
 * The converted base total, formatted as "42.17 CAD", or "included [total]" when an included base
 * amount is known. Null when the document is already in its base currency.
 */
fun Document.convertedTotal(): String? {
    val base = baseAmount ?: return null
    val baseCcy = baseCurrency ?: return null
    val ccy = currency ?: return null
    // Same currency on both sides means there is no conversion to show.
    if (baseCcy == ccy) return null
    val included = includedBaseAmount
    // The included amount comes first and the total in brackets, e.g. "5.00 CAD [42.17 CAD]".
    return if (included != null) "${Fmt.money(included, baseCcy)} [${Fmt.money(base, baseCcy)}]"
    else Fmt.money(base, baseCcy)
}

/** The rate line, e.g. "1 EUR = 1.581356 CAD · <as-of date> · <source>". */
fun Document.fxRateLine(): String? {
    val rate = fxRate ?: return null
    val baseCcy = baseCurrency ?: return null
    val ccy = currency ?: return null
    // No rate line without a converted amount to explain.
    if (baseCcy == ccy || baseAmount == null) return null
    val parts = buildList {
        // Locale.US keeps the dot so trimming works: 1.500000 becomes "1.5" and 2.000000 becomes
        // "2".
        add("1 $ccy = ${"%.6f".format(Locale.US, rate).trimEnd('0').trimEnd('.')} $baseCcy")
        fxAsOf?.let { add(Fmt.day(it)) }
        fxSource?.let { add(it) }
    }
    return parts.joinToString(" · ")
}

fun Document.displayMerchant(): String = merchant?.takeIf { it.isNotBlank() } ?: "Unknown merchant"
