/*
 * Builds the account screen as one scrolling Compose column: profile details, group branding,
 * currency, country and language pickers, a privacy switch, version and update check, backup and
 * restore, web-login pairing by QR scan, and sign-out. Local UI state sits in remembered variables
 * seeded from session.me, and LaunchedEffects keyed on the profile fields copy later changes back
 * into them. Edits are written through SessionManager in coroutines from rememberCoroutineScope,
 * and errors land in resultMsg. resultMsg, checkMsg, updateToInstall and pendingLoginId each drive
 * a dialog drawn after the column. Backup and restore run BackupRepository on the IO dispatcher,
 * and the backup zip leaves the app through shareFile.
 */
package com.fenvino.app.feature.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import com.fenvino.app.BuildConfig
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.BackupRepository
import com.fenvino.app.core.LocaleManager
import com.fenvino.app.core.UpdateChecker
import com.fenvino.app.core.session.SessionManager
import com.fenvino.app.R
import com.fenvino.app.ui.UpdateAvailableDialog
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.text.MessageFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Codes offered in the base-currency menu, in this order; the field shows the currency value as
 * stored, so a code not in this list still appears there.
 */
private val CURRENCIES = listOf("CHF", "EUR", "USD", "GBP", "JPY", "CAD", "AUD", "SEK", "NOK", "DKK", "PLN", "CZK", "HUF")

// (code, English country name); the empty code means "not set".
internal val COUNTRIES = listOf(
    "" to "—",
    "CH" to "Switzerland", "DE" to "Germany", "FR" to "France",
    "IT" to "Italy", "AT" to "Austria", "NL" to "Netherlands",
    "ES" to "Spain", "BE" to "Belgium", "PT" to "Portugal",
    "IE" to "Ireland", "LU" to "Luxembourg", "FI" to "Finland",
    "GR" to "Greece", "PL" to "Poland", "SE" to "Sweden",
    "DK" to "Denmark", "NO" to "Norway", "GB" to "United Kingdom",
    "CA" to "Canada", "AE" to "UAE", "JP" to "Japan",
    "AU" to "Australia", "US" to "United States",
)

/**
 * The opt-in covers ExposedDropdownMenuBox and its related members, which Material 3 marks
 * experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(session: SessionManager) {
    // Coroutines started from this scope are cancelled when AccountScreen leaves composition, so a
    // save, backup or restore still running at that point stops with it.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // me is null until the profile has loaded; the cards below branch on it, and the
    // LaunchedEffects further down key on its fields.
    val me = session.me

    var menuOpen by remember { mutableStateOf(false) }
    var detailsOpen by remember { mutableStateOf(false) }
    // CHF is only the value before a profile exists; the currency effect below replaces it with
    // the account's base currency once that is non-null.
    var currency by remember { mutableStateOf(me?.baseCurrency ?: "CHF") }
    var country by remember { mutableStateOf(me?.country ?: "") }
    var countryMenuOpen by remember { mutableStateOf(false) }
    var languageMenuOpen by remember { mutableStateOf(false) }
    var shareAnalysis by remember { mutableStateOf(me?.shareForAnalysis ?: false) }
    var checking by remember { mutableStateOf(false) }
    var updateToInstall by remember { mutableStateOf<UpdateChecker.Latest?>(null) }
    // Holds a string resource id rather than text; the dialog at the end resolves it with
    // stringResource.
    var checkMsg by remember { mutableStateOf<Int?>(null) }
    var backupBusy by remember { mutableStateOf(false) }
    var restoreBusy by remember { mutableStateOf(false) }
    // Every action reports into this one slot, so a newer message overwrites one that has not been
    // dismissed yet.
    var resultMsg by remember { mutableStateOf<String?>(null) }
    // Web-login handoff: a scanned login id awaiting confirmation with a
    // numeric code.
    var pendingLoginId by remember { mutableStateOf<String?>(null) }
    // Contains only digits, because the code field's onValueChange strips everything else.
    var loginCode by remember { mutableStateOf("") }

    // Scan, then confirm — a QR that logs someone in shouldn't act on a
    // stray code.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { res ->
        val text = res.contents ?: return@rememberLauncherForActivityResult
        // Only contents with this exact prefix are accepted, and the rest becomes the id, e.g.
        // "rcpt-login:ab12" gives "ab12". A cancelled scan has null contents and returns above
        // without any message.
        if (text.startsWith("rcpt-login:")) {
            pendingLoginId = text.removePrefix("rcpt-login:")
        } else {
            resultMsg = context.getString(R.string.weblogin_invalid)
        }
    }

    // GetContent yields null when the user backs out of the picker; nothing then happens and
    // restoreBusy stays false.
    val restorePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            restoreBusy = true
            scope.launch {
                // runCatching wraps both the restore and the message formatting, so any throw
                // becomes the generic error text carrying the exception's message, or an empty
                // string when it has none.
                runCatching {
                    val result = withContext(Dispatchers.IO) {
                        BackupRepository.restore(context, session, uri)
                    }
                    // MessageFormat fills the resource's positional placeholders with the two
                    // counts and formats them as numbers for the default locale, so 1200 created
                    // may show as "1,200".
                    resultMsg = MessageFormat.format(
                        context.getString(R.string.backup_restored),
                        result.created, result.skipped,
                    )
                }.onFailure {
                    resultMsg = MessageFormat.format(
                        context.getString(R.string.error_generic),
                        it.message.orEmpty(),
                    )
                }
                // Placed after runCatching, so it runs after both success and failure and
                // re-enables the restore button.
                restoreBusy = false
            }
        }
    }

    // A null base currency leaves the current choice in place. A reload that brings a different
    // value overwrites the local selection.
    LaunchedEffect(me?.baseCurrency) { me?.baseCurrency?.let { currency = it } }
    // Unlike currency, a null country resets the selection to the empty "not set" code.
    LaunchedEffect(me?.country) { country = me?.country ?: "" }
    LaunchedEffect(me?.shareForAnalysis) { shareAnalysis = me?.shareForAnalysis ?: false }

    // The Unit key makes this run once per entry into composition, checking the me value captured
    // at that first composition.
    LaunchedEffect(Unit) {
        // Load the profile if it isn't there yet.
        if (me == null) {
            session.reloadMe()
        }
    }

    // Group members see their group's logo; decoding runs off the main
    // thread and a failed fetch simply shows no logo.
    var groupLogo by remember { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on the flag alone, so the logo is fetched again only when the flag changes. If the
    // bytes cannot be decoded, decodeByteArray returns null and the non-null asImageBitmap call
    // throws; runCatching turns that, like a failed fetch, into a null logo.
    LaunchedEffect(me?.groupLogo) {
        groupLogo = if (me?.groupLogo == true) {
            runCatching {
                val bytes = AppGraph.accountService.groupLogo()
                withContext(Dispatchers.Default) {
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
                }
            }.getOrNull()
        } else {
            null
        }
    }

    // Padding is applied after verticalScroll, so the 16dp inset lies inside the scrolling content
    // and scrolls with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(stringResource(R.string.account_title), style = MaterialTheme.typography.titleLarge)

        // Group members see their group's name and logo first.
        me?.groupName?.let { group ->
            Card(Modifier.fillMaxWidth()) {
                // The card exists only when groupName is non-null. Inside it, the name always
                // shows and the logo only once the effect above has produced one.
                Column(
                    Modifier.fillMaxWidth().padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    groupLogo?.let {
                        Image(
                            bitmap = it,
                            contentDescription = group,
                            modifier = Modifier.heightIn(max = 72.dp),
                        )
                    }
                    Text(group, style = MaterialTheme.typography.titleMedium)
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // me is a local val, so the null check smart-casts it for the rows below.
                if (me != null) {
                    InfoRow(stringResource(R.string.field_email), me.email)
                    // A null or blank name omits the row entirely rather than showing an empty
                    // value.
                    me.name?.takeIf { it.isNotBlank() }?.let {
                        InfoRow(stringResource(R.string.account_name), it)
                    }
                    // Only the first character is raised, e.g. "pro" shows as "Pro" and "pro_plus"
                    // as "Pro_plus".
                    InfoRow(stringResource(R.string.account_plan), me.planTier.replaceFirstChar { it.uppercase() })
                    InfoRow(stringResource(R.string.account_credits), me.credits.toString())
                    InfoRow(stringResource(R.string.account_region), me.region.uppercase())
                } else {
                    // The profile hasn't loaded yet.
                    CircularProgressIndicator()
                }
            }
        }

        VerifyEmailCard(session)

        // Preferred currency and country, both written back to the account.
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Preferred currency", style = MaterialTheme.typography.titleSmall)
                // onExpandedChange toggles the menu when the read-only field is tapped; picking an
                // item or dismissing closes it.
                ExposedDropdownMenuBox(expanded = menuOpen, onExpandedChange = { menuOpen = it }) {
                    OutlinedTextField(
                        value = currency, onValueChange = {}, readOnly = true,
                        label = { Text("Base currency") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(menuOpen) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                    )
                    ExposedDropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The choice is shown at once and saved in the background. A failed save
                        // only sets resultMsg to the exception's message, or its toString when the
                        // message is null.
                        CURRENCIES.forEach { code ->
                            DropdownMenuItem(
                                text = { Text(code) },
                                onClick = {
                                    currency = code; menuOpen = false
                                    scope.launch {
                                        runCatching { session.updateBaseCurrency(code) }
                                            .onFailure { resultMsg = it.message ?: it.toString() }
                                    }
                                },
                            )
                        }
                    }
                }
                // Same pattern as currency: the local code is set first, then updateCountry runs,
                // and errors go to resultMsg.
                Text(stringResource(R.string.account_country), style = MaterialTheme.typography.titleSmall)
                ExposedDropdownMenuBox(
                    expanded = countryMenuOpen,
                    onExpandedChange = { countryMenuOpen = it },
                ) {
                    // The empty code matches the first entry and shows a dash. A code not found in
                    // COUNTRIES is shown as stored.
                    OutlinedTextField(
                        value = COUNTRIES.firstOrNull { it.first == country }?.second ?: country,
                        onValueChange = {},
                        readOnly = true,
                        label = { Text(stringResource(R.string.account_country)) },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(countryMenuOpen) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                    )
                    ExposedDropdownMenu(
                        expanded = countryMenuOpen,
                        onDismissRequest = { countryMenuOpen = false },
                    ) {
                        // The pair destructures into the stored code and its English label.
                        // Picking the first entry sends the empty code, which clears the country.
                        COUNTRIES.forEach { (code, label) ->
                            DropdownMenuItem(
                                text = { Text(label) },
                                onClick = {
                                    country = code; countryMenuOpen = false
                                    scope.launch {
                                        runCatching { session.updateCountry(code) }
                                            .onFailure { resultMsg = it.message ?: it.toString() }
                                    }
                                },
                            )
                        }
                    }
                }
                // Language is not stored on the account. It goes through LocaleManager and takes
                // effect by recreating the activity.
                Text(stringResource(R.string.account_language), style = MaterialTheme.typography.titleSmall)
                ExposedDropdownMenuBox(expanded = languageMenuOpen, onExpandedChange = { languageMenuOpen = it }) {
                    // The current tag is read from LocaleManager on each composition and shown by
                    // its own language's name.
                    OutlinedTextField(
                        value = languageLabel(LocaleManager.current(context)),
                        onValueChange = {},
                        readOnly = true,
                        label = { Text(stringResource(R.string.account_language)) },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(languageMenuOpen) },
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                    )
                    // Items follow the order of LocaleManager.supported; each label comes from
                    // languageLabel, which also covers the empty tag.
                    ExposedDropdownMenu(expanded = languageMenuOpen, onDismissRequest = { languageMenuOpen = false }) {
                        LocaleManager.supported.forEach { tag ->
                            DropdownMenuItem(
                                text = { Text(languageLabel(tag)) },
                                onClick = {
                                    languageMenuOpen = false
                                    // The recreated activity's attachBaseContext wraps the new locale.
                                    LocaleManager.set(context, tag)
                                    (context as Activity).recreate()
                                },
                            )
                        }
                    }
                }
            }
        }

        // Privacy opt-in; a failed save restores the previous value.
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.account_privacy), style = MaterialTheme.typography.titleSmall)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.account_share_analysis), Modifier.weight(1f))
                    // The switch moves at once. previous is captured before the change so a failed
                    // save can put it back.
                    Switch(
                        checked = shareAnalysis,
                        onCheckedChange = { checked ->
                            val previous = shareAnalysis
                            shareAnalysis = checked
                            scope.launch {
                                // When the exception has no message, the fallback shows the
                                // switch's own label text.
                                runCatching { session.updateShareForAnalysis(checked) }
                                    .onFailure {
                                        shareAnalysis = previous
                                        resultMsg = it.message ?: context.getString(R.string.account_share_analysis)
                                    }
                            }
                        },
                    )
                }
                Text(
                    stringResource(R.string.account_share_analysis_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("About", style = MaterialTheme.typography.titleSmall)
                // Toggles a section that only shows the app's package name.
                TextButton(onClick = { detailsOpen = !detailsOpen }) {
                    Text(if (detailsOpen) "Hide details" else "Show details")
                }
                if (detailsOpen) {
                    Text(
                        context.packageName,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.account_version_format, BuildConfig.VERSION_NAME),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The button is disabled while a check runs, so only one check is in flight at a
                // time.
                OutlinedButton(
                    enabled = !checking,
                    onClick = {
                        checking = true
                        scope.launch {
                            // The check uses the configured server base URL and this build's
                            // version code. A non-null result opens UpdateAvailableDialog further
                            // down; null shows the up-to-date message.
                            updateToInstall = UpdateChecker.check(AppGraph.baseUrlStore.current, BuildConfig.VERSION_CODE)
                            if (updateToInstall == null) {
                                checkMsg = R.string.update_uptodate
                            }
                            // Reset here only after the check returns, which re-enables the
                            // button.
                            checking = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.update_check)) }
            }
        }

        // Backup as a zip shared through the system chooser; restore picks
        // a zip from storage.
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.account_backup),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    stringResource(R.string.account_backup_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // While busy, the button is disabled and its label is swapped for a spinner.
                OutlinedButton(
                    enabled = !backupBusy,
                    onClick = {
                        backupBusy = true
                        scope.launch {
                            runCatching {
                                val zip = withContext(Dispatchers.IO) {
                                    // The zip is written on the IO dispatcher. Control then
                                    // returns to the scope's dispatcher before shareFile starts
                                    // the chooser.
                                    BackupRepository.writeZip(context)
                                }
                                shareFile(context, zip, "application/zip")
                            }.onFailure {
                                resultMsg = MessageFormat.format(
                                    context.getString(R.string.error_generic),
                                    it.message.orEmpty(),
                                )
                            }
                            // Outside runCatching, so it clears after both success and failure.
                            backupBusy = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (backupBusy) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.account_backup_btn))
                    }
                }
                // restoreBusy is not set here; the picker callback sets it only once a file has
                // actually been chosen.
                OutlinedButton(
                    enabled = !restoreBusy,
                    onClick = { restorePicker.launch("application/zip") },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (restoreBusy) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Text(stringResource(R.string.account_restore_btn))
                    }
                }
            }
        }

        // Web login: pair this logged-in session with a QR shown in a browser.
        OutlinedButton(
            onClick = {
                scanLauncher.launch(
                    ScanOptions()
                        .setOrientationLocked(false)
                        .setBeepEnabled(false)
                        .setPrompt(context.getString(R.string.weblogin_scan_prompt))
                )
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.weblogin_scan_btn)) }

        // Sign-out is called directly, with no confirmation step.
        OutlinedButton(
            onClick = { session.signOut() },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
        ) {
            Text(stringResource(R.string.account_signout))
        }
    }

    // A scanned id opens this dialog. Every way out clears both the id and the code, so the next
    // scan starts with an empty field.
    pendingLoginId?.let { loginId ->
        AlertDialog(
            onDismissRequest = {
                pendingLoginId = null
                loginCode = ""
            },
            title = { Text(stringResource(R.string.weblogin_confirm_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.weblogin_confirm_body))
                    // Non-digits are dropped as they are typed or pasted, e.g. "12-34" becomes
                    // "1234". NumberPassword brings up a numeric keyboard and masks the entry.
                    OutlinedTextField(
                        value = loginCode,
                        onValueChange = { loginCode = it.filter { c -> c.isDigit() } },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Code") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val code = loginCode
                        pendingLoginId = null
                        loginCode = ""
                        scope.launch {
                            // Runs after the dialog state has been cleared, using the loginId and
                            // code captured when the button was pressed. The true or false reply
                            // picks which message goes to resultMsg.
                            val ok = AppGraph.accountService.approveWebLogin(loginId, code)
                            resultMsg = context.getString(if (ok) R.string.weblogin_ok else R.string.weblogin_failed)
                        }
                    },
                    enabled = loginCode.isNotBlank(),
                ) { Text(stringResource(R.string.weblogin_approve)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingLoginId = null
                    loginCode = ""
                }) {
                    // Cancel does the same as dismissing: it clears the id and code without
                    // contacting the server.
                    Text(stringResource(R.string.cancel))
                }
            },
        )
    }

    // Dismissing clears updateToInstall, which removes the dialog.
    updateToInstall?.let { latest ->
        UpdateAvailableDialog(latest, { updateToInstall = null })
    }

    // Resolves the stored resource id to text only when shown.
    checkMsg?.let { msg ->
        AlertDialog(
            onDismissRequest = { checkMsg = null },
            confirmButton = { TextButton(onClick = { checkMsg = null }) { Text(stringResource(R.string.ok)) } },
            text = { Text(stringResource(msg)) },
        )
    }

    // These dialogs are composed after the column, so they overlay it. If several states are set
    // at once, each dialog is drawn.
    resultMsg?.let { msg ->
        AlertDialog(
            onDismissRequest = { resultMsg = null },
            confirmButton = { TextButton(onClick = { resultMsg = null }) { Text(stringResource(R.string.ok)) } },
            text = { Text(msg) },
        )
    }
}

/** A language tag by its own language's name ("de" → "Deutsch"); "" is the system's default. */
@Composable
private fun languageLabel(tag: String): String {
    // The empty tag stands for following the system language and gets its own label.
    if (tag.isEmpty()) return stringResource(R.string.lang_system)
    val locale = Locale.forLanguageTag(tag)
    // The language is named in its own locale and title-cased by that locale's rules, e.g. "fr"
    // gives "français" and then "Français".
    return locale.getDisplayLanguage(locale).replaceFirstChar { it.titlecase(locale) }
}

/**
 * A label, muted and on the left, with its value on the right; SpaceBetween pushes the two to
 * opposite edges.
 */
@Composable
internal fun InfoRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value)
    }
}

internal fun shareFile(context: Context, file: File, mime: String) {
    // The authority is the package name plus ".fileprovider". getUriForFile throws if no provider
    // matches that authority or if the file lies outside the provider's configured paths.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = mime
        putExtra(Intent.EXTRA_STREAM, uri)
        // Without this read grant, the app chosen in the chooser could not open the content URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // The chooser has a null title, so the system supplies its default heading.
    context.startActivity(Intent.createChooser(intent, null))
}
