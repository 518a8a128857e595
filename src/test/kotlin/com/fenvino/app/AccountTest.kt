package com.fenvino.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.LocaleManager
import com.fenvino.app.core.UpdateChecker
import com.google.zxing.client.android.Intents
import java.io.File
import java.util.Base64
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Account tab: profile, e-mail check, preferences, updates, backup and restore, web login. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AccountTest : AppTest() {

    private val email = "ann@example.com"

    @Test
    fun profileShowsTheAccountAndTheGroupWithItsLogo() {
        openAccount()
        for ((label, value) in listOf(R.string.field_email to email, R.string.account_plan to "Free",
            R.string.account_credits to "10", R.string.account_region to "CH")) {
            compose.onNodeWithText(string(label)).assertIsDisplayed()
            compose.onNodeWithText(value).assertIsDisplayed()
        }

        // The server puts the account in a group; the profile shows it once reloaded.
        api.setGroup(email, "Acme Accounting", PNG)
        api.setCredits(email, 42)
        AppGraph.session.reloadMe()
        waitText("Acme Accounting")
        compose.onNodeWithText("42").assertIsDisplayed()
        // The logo comes from the group-logo endpoint and is decoded into the image.
        waitFor(10_000) {
            compose.onAllNodes(hasContentDescription("Acme Accounting"))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Acme Accounting").assertIsDisplayed()
    }

    @Test
    fun verifiesTheEmailWithTheSentCode() {
        openAccount()
        waitText(string(R.string.verify_email_title))
        tap(string(R.string.verify_email_send))
        waitFor(10_000) { api.lastVerifyCode(email) != null }
        type(string(R.string.auth_code), api.lastVerifyCode(email)!!)
        tap(string(R.string.verify_email_confirm))
        waitFor(10_000) { !shows(string(R.string.verify_email_title)) }
        assertTrue(serverMe().emailVerified)
    }

    @Test
    fun savesCurrencyCountryAndSharingAndRevertsAFailedSave() {
        openAccount()
        compose.onNodeWithText("Base currency").performScrollTo().performClick()
        idle()
        click("EUR")
        waitFor(10_000) { AppGraph.session.me?.baseCurrency == "EUR" }

        compose.onNode(hasText(string(R.string.account_country)) and hasClickAction())
            .performScrollTo().performClick()
        idle()
        click("Germany")
        waitFor(10_000) { AppGraph.session.me?.country == "DE" }
        compose.onNodeWithText("Germany").assertIsDisplayed()

        val switch = compose.onNode(isToggleable())
        switch.performScrollTo().assertIsOff().performClick()
        waitFor(10_000) { AppGraph.session.me?.shareForAnalysis == true }
        serverMe().let {
            assertEquals("EUR", it.baseCurrency)
            assertEquals("DE", it.country)
            assertTrue(it.shareForAnalysis)
        }

        // The server is gone: the switch moves, the save fails, it moves back and says so.
        api.stop()
        switch.performClick()
        waitText(string(R.string.ok))
        switch.assertIsOn()
    }

    @Test
    fun checksForUpdatesPutsOneOffAndInstallsIt() {
        openAccount()
        tap(string(R.string.update_check))
        waitText(string(R.string.update_uptodate))
        click(string(R.string.ok))

        val apk = "fenvino 0.1.82".toByteArray()
        api.setRelease(82, "0.1.82", apk, "Faster scans")
        tap(string(R.string.update_check))
        waitText(string(R.string.update_title))
        compose.onNodeWithText("0.1.82").assertIsDisplayed()
        click(string(R.string.update_later))
        idle()
        assertFalse(shows(string(R.string.update_title)))
        assertEquals(82, UpdateChecker.dismissedCode(app))

        tap(string(R.string.update_check))
        waitText(string(R.string.update_title))
        click(string(R.string.update_download))
        val install = nextStarted()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("${app.packageName}.fileprovider", install.data!!.authority)
        // The provider's "updates" path is the cache folder the APK was downloaded to.
        assertArrayEquals(apk, File(app.cacheDir, install.data!!.path!!).readBytes())
        waitFor(10_000) { !shows(string(R.string.update_title)) }

        // A server URL given as ".../api/" finds the same release and its download.
        val latest = runBlocking { UpdateChecker.check("${api.baseUrl}/api/", 0) }!!
        assertEquals("${api.baseUrl}/downloads/fenvino-82.apk", UpdateChecker.downloadUrl("${api.baseUrl}/api/", latest))
    }

    @Test
    fun backsUpToASharedZipAndRestoresIt() {
        openAccount()
        val (first, _) = runBlocking {
            listOf(1, 2).map { AppGraph.documentService.upload(jpeg(it), false).id }
        }

        tap(string(R.string.account_backup_btn))
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        @Suppress("DEPRECATION")
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.fileprovider", stream.authority)
        val zip = File(app.cacheDir, "exports/receipts_backup.zip")
        assertTrue(ZipFile(zip).use { it.getEntry("documents.json") != null })

        // One receipt is lost; restoring brings it back and skips the one still there.
        val picked = zip.copyTo(File(app.filesDir, "picked.zip"), overwrite = true)
        runBlocking { AppGraph.documentService.delete(first) }
        tap(string(R.string.account_restore_btn))
        idle()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitText("Restore finished: 1 created, 1 skipped.")
        assertEquals(2, runBlocking { AppGraph.documentService.list() }.size)
    }

    @Test
    fun approvesAWebLoginFromItsQrAndRejectsWrongCodesAndOtherQrs() {
        openAccount()
        val (id, code) = api.openWebLogin()
        scan("rcpt-login:$id")
        waitText(string(R.string.weblogin_confirm_title))
        dialogField().performTextReplacement(code)
        click(string(R.string.weblogin_approve))
        waitText(string(R.string.weblogin_ok))
        assertTrue(api.isWebLoginApproved(id))
        click(string(R.string.ok))

        val (other, otherCode) = api.openWebLogin()
        scan("rcpt-login:$other")
        waitText(string(R.string.weblogin_confirm_title))
        dialogField().performTextReplacement("%06d".format((otherCode.toInt() + 1) % 1_000_000))
        click(string(R.string.weblogin_approve))
        waitText(string(R.string.weblogin_failed))
        assertFalse(api.isWebLoginApproved(other))
        click(string(R.string.ok))

        scan("https://example.com/not-a-login")
        waitText(string(R.string.weblogin_invalid))
        assertFalse(shows(string(R.string.weblogin_confirm_title)))
    }

    @Test
    fun switchesTheAppLanguageAndBackToTheSystems() {
        openAccount()
        val before = activity
        tap(string(R.string.lang_system))
        compose.onNode(hasText("Deutsch") and hasAnyAncestor(isPopup())).performClick()
        waitFor { activity !== before }
        assertEquals("de", LocaleManager.current(app))
        assertEquals("de", activity.resources.configuration.locales[0].language)
        waitText(email)

        tap("Deutsch")
        compose.onNode(hasText(activity.getString(R.string.lang_system)) and hasAnyAncestor(isPopup())).performClick()
        waitFor { LocaleManager.current(app) == "" }
    }

    // ── helpers ──────────────────────────────────────────────────────────────

    /** Signs up and opens the Account tab, waiting for the profile to load. */
    private fun openAccount() {
        signUp(email)
        click(string(R.string.nav_account))
        waitText(email)
    }

    /** Scrolls the Account column to the node, then taps it. */
    private fun tap(text: String) {
        compose.onNodeWithText(text).performScrollTo().performClick()
        idle()
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun serverMe() = runBlocking { AppGraph.accountService.me() }

    private fun dialogField() = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))

    /** Waits for the next activity the app starts and returns its intent. */
    private fun nextStarted(): Intent {
        waitFor(10_000) { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /** Taps the scan button and hands back [text] as the scanner would. */
    private fun scan(text: String) {
        tap(string(R.string.weblogin_scan_btn))
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
        idle()
    }

    private fun jpeg(n: Int) = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), n.toByte(), 0xFF.toByte(), 0xD9.toByte())

    private companion object {
        /** A 4x4 orange PNG. */
        val PNG: ByteArray = Base64.getDecoder()
            .decode("iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP438AARwzEcQB+ohfxXaFgBQAAAABJRU5ErkJggg==")
    }
}
