/*
 * Seeds two approved receipts through AppGraph.documentService before each test, then opens the
 * Dashboard. The tests check the totals converted to CHF, the period and category filters, and the
 * three exports. Each export tap must open a share chooser whose stream uri points into the cache
 * folder's exports directory. The PDF is read back with PDFBox, and the XLSX and ZIP with ZipFile.
 */
package com.fenvino.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvino.app.core.AppGraph
import com.fenvino.app.model.ReceiptFields
import java.io.File
import java.time.LocalDate
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class DashboardTest : AppTest() {

    /** Two approved receipts: one of today in EUR at 0.95, one of a year ago in the base currency (CHF). */
    @Before
    fun twoApprovedReceipts() {
        signUp()
        // With this rate the 20.00 EUR receipt counts as 19.00 CHF, and adding the 30.00 CHF one
        // gives the 49.00 CHF over 2 receipts that showsTheSumsInTheBaseCurrency waits for.
        api.setFxRate("EUR", "CHF", 0.95)
        runBlocking {
            for ((i, f) in listOf(
                ReceiptFields("Cafe Roma", receiptDate = LocalDate.now().toString(), totalAmount = 20.0, currency = "EUR", category = "Food"),
                ReceiptFields("Rail Shop", receiptDate = LocalDate.now().minusYears(1).toString(), totalAmount = 30.0, currency = "CHF", category = "Travel"),
            ).withIndex()) {
                // The last byte is the loop index, so the two uploads never carry identical bytes.
                val doc = AppGraph.documentService.upload(byteArrayOf(1, 2, i.toByte()), false)
                AppGraph.documentService.approve(doc.id, f)
            }
        }
        click(string(R.string.nav_dashboard))
    }

    @Test
    fun showsTheSumsInTheBaseCurrency() {
        waitText(string(R.string.dash_total, "49.00 CHF", 2))
        waitText("Travel")
        compose.onNodeWithText(string(R.string.dash_original, "20.00 EUR")).assertExists()
        compose.onNodeWithText(string(R.string.dash_converted, "19.00 CHF")).assertExists()
    }

    @Test
    fun exportsOpenInTheirFormatsAndAreShared() {
        waitText("Travel")
        val pdf = export(R.string.dash_export_pdf, "receipts.pdf", "application/pdf")
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        assertTrue(text, "Cafe Roma" in text && "Rail Shop" in text)

        val xlsx = export(R.string.dash_export, "receipts.xlsx",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
        // An XLSX is a zip. All XML parts under xl/ are joined, so the merchant names are found in
        // whichever part holds them.
        val sheet = ZipFile(xlsx).use { z ->
            z.entries().toList().filter { it.name.startsWith("xl/") && it.name.endsWith(".xml") }
                .joinToString { e -> z.getInputStream(e).readBytes().decodeToString() }
        }
        assertTrue("Cafe Roma" in sheet && "Rail Shop" in sheet)

        val zip = export(R.string.dash_export_receipts, "receipts.zip", "application/zip")
        val names = ZipFile(zip).use { z -> z.entries().toList().map { it.name } }
        // The receipts archive must hold receipts.csv plus one entry for each of the two approved
        // receipts.
        assertTrue(names.toString(), names.count { it != "receipts.csv" } == 2 && "receipts.csv" in names)

        // Without a status the export takes every receipt, one still to review too.
        runBlocking { AppGraph.documentService.upload(byteArrayOf(9), false) }
        // The three null arguments leave the export unfiltered. Two approved receipts, one
        // unreviewed and receipts.csv make the 4 entries.
        val all = runBlocking { AppGraph.documentService.exportZipTo(File(app.cacheDir, "all.zip"), null, null, null) }
        assertEquals(4, ZipFile(all).use { it.size() })
    }

    @Test
    fun thePeriodAndTheCategoryNarrowTheTotalAndTheExport() {
        waitText("Travel")
        // The year period drops the receipt dated exactly a year back. Only the 19.00 CHF receipt
        // of today remains, so the count is 1.
        click(string(R.string.period_year))
        waitText(string(R.string.dash_total, "19.00 CHF", 1))
        click(string(R.string.filter_all))
        waitText(string(R.string.dash_total, "49.00 CHF", 2))

        click(string(R.string.filter_all_categories))
        // Matched inside the popup so the menu's "Travel" is clicked, not the category row already
        // on the dashboard.
        compose.onNode(hasText("Travel") and hasAnyAncestor(isPopup())).performClick()
        waitText(string(R.string.dash_total, "30.00 CHF", 1))
        // The PDF export must follow the category filter: only Rail Shop is in it.
        val pdf = export(R.string.dash_export_pdf, "receipts.pdf", "application/pdf")
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        assertTrue(text, "Rail Shop" in text && "Cafe Roma" !in text)
    }

    /** Taps the export button, then checks the chooser shares the written file. */
    private fun export(label: Int, name: String, mime: String): File {
        compose.onNodeWithText(string(label)).performScrollTo()
        click(string(label))
        var chooser: Intent? = null
        // The chooser may start some time after the click, so the started activities are polled
        // until one appears.
        waitFor(10_000) { shadowOf(activity).nextStartedActivity?.also { chooser = it } != null }
        assertEquals(Intent.ACTION_CHOOSER, chooser!!.action)
        @Suppress("DEPRECATION")
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(mime, send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The content uri under the app's FileProvider authority must map to
        // cacheDir/exports/<name>, the file returned for reading.
        assertEquals("content://com.fenvino.app.fileprovider/exports/$name", uri.toString())
        return File(app.cacheDir, "exports/$name")
    }
}
