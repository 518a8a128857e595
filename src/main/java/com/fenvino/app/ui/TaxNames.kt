package com.fenvino.app.ui

import java.util.Locale
import kotlin.math.abs

/**
 * The tax name for a document, from the seller's country and currency. Canadian documents get GST, PST
 * or HST depending on the rate; other known countries get their local name; everything else falls back
 * to [genericVat].
 */
fun taxLabel(country: String?, currency: String?, ratePercent: Double?, genericVat: String): String {
    val code = country?.trim()?.uppercase()
    val ccy = currency?.trim()?.uppercase()
    // Either a CA country or CAD currency counts as Canadian, so CAD with no country still gets
    // GST, PST or HST.
    if (code != "CA" && ccy != "CAD") {
        return when (code) {
            "US" -> "Sales Tax"
            "AU", "NZ", "SG", "IN" -> "GST"
            "JP" -> "Consumption Tax"
            "MY" -> "SST"
            else -> genericVat
        }
    }
    return when {
        // A rate strictly between 4 and 6 is GST, strictly between 7 and 9 is PST, and anything
        // else, including null, is HST.
        ratePercent != null && abs(ratePercent - 5.0) < 1.0 -> "GST"
        ratePercent != null && abs(ratePercent - 8.0) < 1.0 -> "PST"
        else -> "HST"
    }
}
