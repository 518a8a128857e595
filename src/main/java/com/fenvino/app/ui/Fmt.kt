package com.fenvino.app.ui

import java.text.NumberFormat
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Display formatting helpers. A monetary amount is carried by value separately from its currency code
 * and formatted at render time.
 */
object Fmt {
    // Java NumberFormat's default minimumFractionDigits is 0 — force the 2-decimal shell for every
    // currency (the code is what distinguishes them).
    private val moneyFmt: NumberFormat = NumberFormat.getNumberInstance(Locale.getDefault()).apply {
        // The locale is read once, when this object is first used; a later locale change is not
        // picked up.
        isGroupingUsed = true
        minimumFractionDigits = 2
        maximumFractionDigits = 2
    }

    fun money(v: Double?, ccy: String?): String {
        if (v == null) return "—"
        // For example, 1234.5 becomes "1,234.50" in an English locale.
        val n = moneyFmt.format(v)
        // The code follows the number, as in "1,234.50 CAD"; without a code only the number is
        // returned.
        return if (ccy != null) "$n $ccy" else n
    }

    private val dayOut = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.getDefault())
    /**
     * Always 24-hour, whatever the locale's own time style.
     */
    private val timeOut = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())

    /** "2026-06-02" → "Jun 2, 2026"; anything unparseable is returned as given. */
    fun day(raw: String?): String {
        if (raw.isNullOrBlank()) return "—"
        return runCatching { LocalDate.parse(raw).format(dayOut) }.getOrElse { raw }
    }

    /** "2026-06-02T09:12:00Z" → "Jun 2, 2026, 09:12" in the value's own offset; unparseable input is returned as given. */
    fun dateTime(raw: String?): String {
        if (raw.isNullOrBlank()) return "—"
        return runCatching {
            // The time is shown in the string's own offset, not converted to the device zone.
            val parsed = OffsetDateTime.parse(raw)
            parsed.format(dayOut) + ", " + parsed.format(timeOut)
        }.getOrElse { raw }
    }
}
