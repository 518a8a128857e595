/*
 * Exercises pure helper rules through their outputs alone. It covers how BaseUrlStore.validated
 * trims or rejects server addresses, which tax name taxLabel picks from country, currency and
 * rate, and when a Document yields a converted total and an exchange-rate line.
 */
package com.fenvino.app

import com.fenvino.app.model.Document
import com.fenvino.app.network.BaseUrlStore
import com.fenvino.app.ui.convertedTotal
import com.fenvino.app.ui.fxRateLine
import com.fenvino.app.ui.taxLabel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that need no device: server URLs, tax names, conversions. */
class RulesTest {

    @Test
    fun serverUrlsAreCleanedAndOnlyLocalHostsMayUseHttp() {
        // Surrounding spaces and a trailing "/api/" path are stripped, leaving scheme and host
        // only.
        assertEquals("https://api.service.example", BaseUrlStore.validated(" https://api.service.example/api/ "))
        assertEquals("http://192.168.1.20:8000", BaseUrlStore.validated("http://192.168.1.20:8000/"))
        assertEquals("http://172.16.0.1", BaseUrlStore.validated("http://172.16.0.1"))
        assertNull(BaseUrlStore.validated("http://172.32.0.1"))
        assertNull(BaseUrlStore.validated("http://example.com"))
        // Https alone does not make an address pass: this public host is expected to give null
        // too.
        assertNull(BaseUrlStore.validated("https://example.com"))
        assertNull(BaseUrlStore.validated("ftp://localhost"))
        assertNull(BaseUrlStore.validated("https://"))
    }

    @Test
    fun taxNamesFollowCountryCurrencyAndCanadianRate() {
        assertEquals("GST", taxLabel(null, "CAD", 5.0, "VAT"))
        // Lowercase "ca" still counts as Canada without a currency, and the 7.5 rate selects PST.
        assertEquals("PST", taxLabel("ca", null, 7.5, "VAT"))
        assertEquals("HST", taxLabel("CA", "CAD", 13.0, "VAT"))
        assertEquals("Sales Tax", taxLabel("US", "USD", 8.0, "VAT"))
        // Outside Canada and the US, the last argument is returned unchanged.
        assertEquals("VAT", taxLabel("CH", "CHF", 8.1, "VAT"))
    }

    @Test
    fun conversionIsShownOnlyAcrossCurrencies() {
        val eur = Document(id = "1", totalAmount = 20.0, currency = "EUR", baseAmount = 19.0, baseCurrency = "CHF",
            fxRate = 0.95, fxSource = "ECB")
        assertEquals("19.00 CHF", eur.convertedTotal())
        assertEquals("1 EUR = 0.95 CHF · ECB", eur.fxRateLine())
        // With includedBaseAmount set, that amount is shown first and the full base amount follows
        // in brackets.
        assertEquals("5.00 CHF [19.00 CHF]", eur.copy(includedBaseAmount = 5.0).convertedTotal())
        // When the document currency equals the base currency, both helpers return null.
        val chf = eur.copy(currency = "CHF")
        assertNull(chf.convertedTotal())
        assertNull(chf.fxRateLine())
    }
}
