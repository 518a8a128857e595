/*
 * Walks the Scan, Receipts, detail and review screens as a user would, against FenvinoApiStub.
 * Photos are real JPEGs written to the cache folder and handed back through Robolectric as picker
 * or camera results. After each action the test reads the stub's stored documents under its lock
 * through stub and docs to check what reached the server. Buttons are found by text. tap limits
 * itself to the screen and confirm to the open dialog, so equal labels in both do not clash.
 */
package com.fenvino.app

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvino.app.core.AppGraph
import com.fenvino.app.model.ReceiptFields
import com.fenvino.app.ui.Fmt
import com.fenvino.stubs.api.Doc
import com.fenvino.stubs.api.b
import com.fenvino.stubs.api.d
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Scan, Receipts, detail and review, as a user goes through them, against the API stand-in. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DocumentsTest : AppTest() {

    @Test
    fun photoFromTheLibraryIsUploadedAndListedForReview() {
        signUp()
        pickPhotos(photo("one.jpg", Color.RED))
        waitText(string(R.string.capture_uploaded))
        // A library photo must arrive as image/jpeg, and it must be the only document.
        assertEquals("image/jpeg", docs().single().contentType)

        click(string(R.string.nav_receipts))
        waitText(string(R.string.status_parsed), substring = true)
    }

    @Test
    fun aiAsksItsConsentOnceAndAnUploadWithoutCreditsIsRefused() {
        signUp()
        // Waits until the account is loaded before touching the toggles.
        waitFor(10_000) { AppGraph.session.me != null }
        api.setCredits("ann@example.com", 0)
        compose.onAllNodes(isToggleable())[0].performClick()
        waitText(string(R.string.capture_ai_consent_title))
        confirm("Confirm")
        // The consent is checked on the server, where the account's aiDefault must have turned
        // true.
        waitFor(10_000) { stub { byEmail("ann@example.com")!!.aiDefault } }

        pickPhotos(photo("ai.jpg", Color.RED))
        // With zero credits the AI upload is refused with this message, and no document is stored.
        waitText("You're out of scan credits.")
        assertTrue(docs().isEmpty())
    }

    @Test
    fun locationAsksItsConsentAndACameraPhotoIsUploaded() {
        // Granted ahead so turning on location raises no system permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signUp()
        compose.onAllNodes(isToggleable())[1].performClick()
        waitText(string(R.string.capture_location_consent_title))
        confirm(string(R.string.ok))
        waitFor(10_000) { stub { byEmail("ann@example.com")!!.locationConsent } }
        // The switch is still on after the server update, so it was not reset.
        compose.onAllNodes(isToggleable())[1].assertIsOn()

        click(string(R.string.capture_camera))
        idle()
        val started = shadowOf(activity).nextStartedActivityForResult
        // The camera writes the photo where the app's FileProvider uri points.
        @Suppress("DEPRECATION")
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes the photo under captures/ with the uri's last path segment, so the file exists
        // where the camera would have written it before the result comes back.
        photo("captures/${output.lastPathSegment}", Color.GREEN)
        // The activity is recreated (the phone turned) while the camera is in front.
        controller.recreate(); idle()
        // The empty result intent is delivered to the recreated activity. The app must find the
        // photo through the output uri it kept, not through the result data.
        shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, Intent())
        waitText(string(R.string.capture_uploaded))
        assertEquals(1, docs().size)
    }

    @Test
    fun batchUploadsTheReadablePhotosAndRetriesTheMissingOne() {
        signUp()
        val missing = File(app.cacheDir, "missing.jpg")
        // The middle file was never written, so 2 of 3 photos upload and one fails to prepare.
        pickPhotos(photo("a.jpg", Color.RED), missing, photo("b.jpg", Color.BLUE))
        waitText(string(R.string.capture_retry_failed))
        compose.onNodeWithText(string(R.string.capture_uploaded_n, 2)).assertExists()
        compose.onNodeWithText("Couldn't prepare an image.").assertExists()
        assertEquals(2, docs().size)

        // Writes the missing file now. Retrying must upload only that one, making 3 documents, and
        // the retry button and error must go.
        photo(missing.name, Color.GREEN)
        click(string(R.string.capture_retry_failed))
        waitText(string(R.string.capture_uploaded))
        assertEquals(3, docs().size)
        compose.onNodeWithText(string(R.string.capture_retry_failed)).assertDoesNotExist()
        compose.onNodeWithText("Couldn't prepare an image.").assertDoesNotExist()
    }

    @Test
    fun attachedPdfIsUploadedAndListedByItsFileName() {
        signUp()
        val pdf = File(app.cacheDir, "invoice-march.pdf").apply { writeBytes(MINIMAL_PDF.toByteArray()) }
        // Attach file goes through the same picker path with a single file uri.
        pick(R.string.capture_attach_file, Intent().setData(Uri.fromFile(pdf)))
        waitText(string(R.string.capture_uploaded))
        val doc = docs().single()
        assertEquals("invoice-march.pdf", doc.str("original_filename"))
        // The server must get the PDF's bytes unchanged, under its original file name.
        assertTrue(doc.file.contentEquals(pdf.readBytes()))

        click(string(R.string.nav_receipts))
        waitText("invoice-march.pdf")
        // Both texts on one node: the list row shows the file name and the parsed status together.
        compose.onNode(hasText("invoice-march.pdf") and hasText(string(R.string.status_parsed), substring = true))
            .assertExists()
    }

    @Test
    fun duplicateLinksToTheFirstUploadWhereANoteIsSaved() {
        signUp()
        val file = photo("same.jpg", Color.MAGENTA)
        pickPhotos(file)
        waitText(string(R.string.capture_uploaded))
        // The same file again. The second document must be flagged as a possible duplicate whose
        // duplicate_of is the first one's id.
        pickPhotos(file)
        waitFor(10_000) { docs().size == 2 }
        val (first, second) = docs()
        assertTrue(second.flag("possible_duplicate"))
        assertEquals(first.id, second.str("duplicate_of"))

        click(string(R.string.nav_receipts))
        waitText(string(R.string.duplicate_badge), substring = true)
        compose.onNode(hasText(string(R.string.duplicate_badge), substring = true)).performClick()
        waitText(string(R.string.duplicate_banner))
        tap("receipt.jpg", substring = true)   // the link names the first upload by its file name
        // The banner disappears once the first upload's own detail is open, so the note typed next
        // lands on that document.
        waitFor(10_000) { !exists(string(R.string.duplicate_banner)) }

        type(string(R.string.detail_notes), "Team lunch")
        tap(string(R.string.detail_note_save))
        waitText(string(R.string.detail_note_saved))
        assertEquals("Team lunch", docs().first { it.id == first.id }.str("note"))
        // The duplicate keeps no note: only the opened document changed.
        assertEquals(null, docs().first { it.id == second.id }.str("note"))
    }

    @Test
    fun approvedInReviewThenRolledBackAndTheMissingAmountAddedAsAnItem() {
        signUp()
        uploadAndOpen(photo("review.jpg", Color.CYAN))
        // The review button is found by this literal label.
        tap("Prüfen")
        waitText(string(R.string.review_title))
        type(string(R.string.field_merchant), "Migros")
        type(string(R.string.field_date), "2026-03-01")
        type(string(R.string.field_total), "12.50")
        // Typed in lower case; the server must store "CHF".
        type(string(R.string.field_currency), "chf")
        tap(string(R.string.review_approve))

        waitText(string(R.string.detail_rollback))
        with(docs().single()) {
            assertEquals("approved", str("status"))
            assertEquals("2026-03-01", str("receipt_date"))
            assertEquals(12.5, num("total_amount"))
            assertEquals("CHF", str("currency"))
        }
        tap(string(R.string.detail_rollback))
        confirm(string(R.string.detail_rollback))
        // Rolling back moves the document from approved to parsed again.
        waitFor(10_000) { docs().single().str("status") == "parsed" }

        // The total is set and there are no items: the banner offers the gap as an item.
        val total = Fmt.money(12.5, "CHF")
        val addMissing = string(R.string.item_add_missing, total)
        waitText(addMissing)
        // The banner compares the items' sum, formatted from null, with the 12.50 CHF total.
        compose.onNodeWithText(string(R.string.odd_totals_banner, Fmt.money(null, "CHF"), total)).assertExists()
        tap(addMissing)
        // A literal button label, found by text.
        click("Speichern")
        // The item's include switch showing means the item was saved and listed.
        waitFor(10_000) { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(addMissing).assertDoesNotExist()
        compose.onNodeWithText(string(R.string.item_missing_default)).assertExists()
        assertEquals(12.5, docs().single().items.single().d("amount"))

        // Switching the only item off must be saved on the server as included false and stay off
        // on screen.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        waitFor(10_000) { docs().single().items.single().b("included") == false }
        compose.onNode(isToggleable()).assertIsOff()
    }

    @Test
    fun readAgainReportAndDelete() {
        signUp()
        uploadAndOpen(photo("reparse.jpg", Color.YELLOW))
        waitText("• Merchant missing")
        // What the server's reader would find on the second pass.
        stub { docs.values.single().apply { this["merchant"] = "Coop"; this["parsed_at"] = "2020-01-01T00:00:00Z" } }
        tap(string(R.string.detail_reparse))
        waitText("Coop")
        compose.onNodeWithText("• Merchant missing").assertDoesNotExist()
        compose.onNodeWithText(string(R.string.detail_reparse)).assertIsEnabled()
        assertNotEquals("2020-01-01T00:00:00Z", docs().single().str("parsed_at"))

        tap(string(R.string.detail_report))
        confirm(string(R.string.detail_report))
        // The report dialog must show the ticket label with T-000001.
        waitText(string(R.string.report_ticket_label, "T-000001"), substring = true)
        click("OK")

        // Delete is found by its literal label and confirmed in the dialog, after which the list
        // is empty on screen and on the server.
        tap("Dieses Dokument löschen")
        confirm("Löschen")
        waitText(string(R.string.receipts_empty))
        assertTrue(docs().isEmpty())
    }

    @Test
    fun searchAndTheApprovedChipNarrowTheReceipts() {
        signUp()
        runBlocking {
            listOf("Cafe Roma", "Rail Shop", "Book Corner").forEachIndexed { i, merchant ->
                val doc = AppGraph.documentService.upload(byteArrayOf(1, 2, i.toByte()), false)
                // Only Cafe Roma is approved. The other two get their merchant written straight
                // into the stub and stay unreviewed.
                if (i == 0) AppGraph.documentService.approve(doc.id, ReceiptFields(merchant, receiptDate = "2026-03-01", totalAmount = 9.0, currency = "CHF"))
                else stub { docs.getValue(doc.id)["merchant"] = merchant }
            }
        }
        click(string(R.string.nav_receipts))
        waitText("Book Corner")
        // The lower-case "rail" must still match "Rail Shop", leaving it the only row.
        type(string(R.string.search_hint), "rail")
        waitFor { exists("Rail Shop") && !exists("Cafe Roma") && !exists("Book Corner") }

        type(string(R.string.search_hint), "")
        waitText("Book Corner")
        // isSelectable picks the filter chip and not other texts equal to its label.
        compose.onNode(hasText(string(R.string.filter_approved)) and isSelectable()).performScrollTo().performClick()
        waitFor { exists("Cafe Roma") && !exists("Rail Shop") && !exists("Book Corner") }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    private fun <T> stub(block: com.fenvino.stubs.api.FenvinoApiStub.() -> T): T = synchronized(api.lock) { api.block() }

    /**
     * Copies the documents while holding the stub's lock, so the list cannot change while the test
     * reads it.
     */
    private fun docs(): List<Doc> = stub { docs.values.toList() }

    private fun exists(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    /** A real JPEG in the app's cache dir, as a picker would hand it over. */
    private fun photo(name: String, color: Int): File = File(app.cacheDir, name).apply {
        // A 300×120 bitmap of one colour, compressed as JPEG at quality 90. Different colours give
        // different bytes, so only photos from the same file count as duplicates.
        val bitmap = Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    /** Taps [button] on the Scan tab and hands [result] back as the device's picker does. */
    private fun pick(button: Int, result: Intent) {
        click(string(button))
        idle()
        // Takes the activity the button started and answers it with RESULT_OK and the given
        // intent, as the picker would.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        idle()
    }

    private fun pickPhotos(vararg files: File) {
        val uris = files.map { Uri.fromFile(it) }
        // One file comes back as the intent's data. Several come back as ClipData with the first
        // uri and the rest added as items, as a multi-select picker returns them.
        val result = if (uris.size == 1) Intent().setData(uris[0]) else Intent().apply {
            clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        pick(R.string.capture_library, result)
    }

    private fun uploadAndOpen(file: File) {
        pickPhotos(file)
        waitText(string(R.string.capture_uploaded))
        click(string(R.string.nav_receipts))
        waitText(string(R.string.status_parsed), substring = true)
        // Opens the parsed row, then waits for Read again, which shows only once the detail screen
        // is up.
        compose.onNode(hasText(string(R.string.status_parsed), substring = true)).performClick()
        waitText(string(R.string.detail_reparse))
    }

    /** Clicks a button of the (scrolling) detail or review screen, not one in a dialog. */
    private fun tap(text: String, substring: Boolean = false) =
        compose.onNode(hasText(text, substring) and hasClickAction() and !hasAnyAncestor(isDialog()))
            .performScrollTo().performClick()

    /** Clicks the open dialog's button labelled [text]. */
    private fun confirm(text: String) {
        val button = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())
        // Waits up to 5 s for the dialog's button, since the dialog may open after the tap
        // returns.
        waitFor(5_000) { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button).performClick()
    }

    private companion object {
        /**
         * A PDF with a catalog and an empty page tree (Count 0), enough for an upload test that
         * compares only bytes and names.
         */
        const val MINIMAL_PDF = "%PDF-1.4\n1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n" +
            "2 0 obj <</Type/Pages/Kids[]/Count 0>> endobj\ntrailer <</Root 1 0 R>>\n%%EOF\n"
    }
}
