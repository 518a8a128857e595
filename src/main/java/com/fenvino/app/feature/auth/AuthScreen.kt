/*
 * Compose sign-in screen that keeps every form value in remembered state, checks it locally, and
 * passes the server's auth response to `session.didAuthenticate`. There are three submit paths:
 * email signup or login, Google, and Apple. Each one first saves the typed server URL through
 * `baseUrlStore.set` and stops with an error dialog if that fails. Email and Google then call
 * `authService` inside a coroutine, while the Apple result arrives later through `AppleAuth` flows
 * and is picked up by effects. A shared `loading` flag disables the buttons while a request runs,
 * and a non-null `error` opens the dialog.
 */
package com.fenvino.app.feature.auth

import android.content.Context
import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.LocaleManager
import com.fenvino.app.core.session.SessionManager
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sign in / sign up: client-side validation, optional Google and Apple sign-in
 * shown only when configured, and a configurable server URL.
 */
@Composable
fun AuthScreen(session: SessionManager) {
    // This scope belongs to the composition, so a request still running when the screen leaves it
    // is cancelled, which is why each catch block rethrows `CancellationException`.
    val scope = rememberCoroutineScope()

    // The screen opens on the signup tab; this flag picks which fields show, the minimum password
    // length and whether `signup` or `login` is called.
    var isSignup by remember { mutableStateOf(true) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    // The initial value is read from the store once; edits stay local until a button writes them
    // back with `baseUrlStore.set`.
    var baseUrl by remember { mutableStateOf(AppGraph.baseUrlStore.current) }
    // This is true while a request is in flight; it disables the submit and provider buttons and
    // swaps the submit label for a spinner.
    var loading by remember { mutableStateOf(false) }
    // A non-null value opens the dialog at the bottom; dismissing it sets this back to null.
    var error by remember { mutableStateOf<String?>(null) }
    var resetOpen by remember { mutableStateOf(false) }

    val context = LocalContext.current
    // These strings are resolved during composition because `stringResource` is composable and
    // cannot be called inside click handlers or coroutines.
    val errServerUrl = stringResource(R.string.auth_error_server_url)
    val errGeneric = stringResource(R.string.auth_error_title)
    val errNoGoogle = stringResource(R.string.auth_no_google_accounts)
    val errApple = stringResource(R.string.auth_apple_failed)

    // Each provider's button is shown only when that provider is configured.
    val googleClientId = stringResource(R.string.google_server_client_id)
    val googleEnabled = GoogleSignInHelper.isConfigured(googleClientId)
    val appleServicesId = stringResource(R.string.apple_services_id)
    val appleEnabled = AppleAuth.isConfigured(appleServicesId)

    // The address is trimmed before matching, so stray spaces do not fail the check; the same
    // trimmed value is sent to the server.
    val emailValid = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
    // A mismatch only counts on the signup tab, so a leftover confirm value never blocks login.
    val mismatch = isSignup && password != confirm
    // For example, a 7-character signup password such as "abc1234" keeps submit disabled, while on
    // login any non-empty password is allowed.
    val minLength = if (isSignup) 8 else 1
    // Including `!loading` keeps a second submit from starting while the first is still running.
    val canSubmit = emailValid && password.length >= minLength && !mismatch && !loading

    // This sends the Apple ID token and the name from `result` to the `social` endpoint, with the
    // same loading and error handling as the email path.
    fun exchangeApple(result: AppleAuth.Result) {
        loading = true
        scope.launch {
            try {
                session.didAuthenticate(
                    AppGraph.authService.social("apple", result.idToken, result.name),
                )
            } catch (cancelled: CancellationException) {
                // If this were not rethrown, cancellation would fall into the `Exception` branch
                // below and be shown as an error.
                throw cancelled
            } catch (e: Exception) {
                // The exception message is shown when it has one; otherwise the generic title
                // string is used.
                error = e.message ?: errGeneric
            } finally {
                // The finally block clears the flag on success, failure and cancellation alike.
                loading = false
            }
        }
    }

    // Apple sign-in finishes outside this screen; its result and error arrive
    // through `AppleAuth`.
    val appleResult by AppleAuth.result.collectAsState()
    // This is true when `AppleAuth` reports a failure and stays true until `consumeError` resets
    // it.
    val appleErrored by AppleAuth.error.collectAsState()
    // The effect is keyed on the result, so it reruns whenever a new one is published; on first
    // composition the value is usually null and nothing happens.
    LaunchedEffect(appleResult) {
        // The value is copied into a local first, because the next line clears the shared result
        // and the exchange still needs it.
        val captured = appleResult ?: return@LaunchedEffect
        // The result is consumed before the exchange, so recomposition or coming back to the
        // screen does not send the same token twice.
        AppleAuth.consumeResult()
        exchangeApple(captured)
    }
    // Resetting the flag after showing it lets a later Apple failure flip it back to true and
    // trigger this effect again.
    LaunchedEffect(appleErrored) {
        if (appleErrored) {
            error = errApple
            AppleAuth.consumeError()
        }
    }

    // The reset form replaces this screen; leaving it returns to the login tab.
    if (resetOpen) {
        // The trimmed email is passed in so the user does not have to type it again.
        PasswordResetScreen(
            initialEmail = email.trim(),
            onBack = {
                resetOpen = false
                isSignup = false
            },
        )
        // Returning early also skips the error dialog at the end, so no error is shown while the
        // reset form is open.
        return
    }

    // The column scrolls so the form stays reachable on small screens or when the keyboard is
    // open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Icon(
            imageVector = Icons.Outlined.ReceiptLong,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(52.dp),
        )
        Text(stringResource(R.string.auth_tagline), style = MaterialTheme.typography.bodyMedium)

        // Tab index 0 is signup and 1 is login, matching the order of the two tabs below.
        TabRow(selectedTabIndex = if (isSignup) 0 else 1, modifier = Modifier.fillMaxWidth()) {
            Tab(selected = isSignup, onClick = { isSignup = true }, text = { Text(stringResource(R.string.auth_signup)) })
            Tab(selected = !isSignup, onClick = { isSignup = false }, text = { Text(stringResource(R.string.auth_login)) })
        }

        // The name field only appears on signup, but its state lives outside the `if`, so typed
        // text survives switching tabs.
        if (isSignup) {
            OutlinedTextField(
                value = name, onValueChange = { name = it }, label = { Text(stringResource(R.string.auth_name_optional)) },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
            )
        }
        // The error only appears once something has been typed, so an empty field is not flagged
        // when the screen opens.
        val showEmailError = email.isNotBlank() && !emailValid
        OutlinedTextField(
            value = email, onValueChange = { email = it }, label = { Text(stringResource(R.string.field_email)) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            isError = showEmailError,
            supportingText = if (showEmailError) {
                { Text(stringResource(R.string.auth_email_invalid)) }
            } else {
                null
            },
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it }, label = { Text(stringResource(R.string.field_password)) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
        )
        if (isSignup) {
            // As with email, the mismatch hint waits until the confirm field is not blank.
            val showMismatch = confirm.isNotBlank() && password != confirm
            OutlinedTextField(
                value = confirm, onValueChange = { confirm = it }, label = { Text(stringResource(R.string.auth_confirm_password)) },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation(),
                isError = showMismatch,
                supportingText = if (showMismatch) {
                    { Text(stringResource(R.string.auth_passwords_no_match)) }
                } else {
                    null
                },
            )
            Text(stringResource(R.string.auth_password_hint), style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth())
        }

        Button(
            onClick = {
                if (!AppGraph.baseUrlStore.set(baseUrl)) {
                    error = errServerUrl
                    return@Button
                }
                loading = true
                scope.launch {
                    try {
                        val resp = if (isSignup) {
                            // The language comes from the saved app locale, falling back to the
                            // device language, and is cut to two lowercase letters. For example,
                            // "fr-CA" becomes "fr", while "PT" becomes "pt", which is not in the
                            // list, so "en" is used.
                            val lang = LocaleManager.current(context)
                                .ifBlank { Locale.getDefault().language }
                                .lowercase().take(2)
                                .let { if (it in listOf("en", "de", "fr", "it")) it else "en" }
                            // A blank name, including one made only of spaces, is sent as null
                            // rather than as an empty string.
                            AppGraph.authService.signup(
                                email.trim(), password, name = name.ifBlank { null }, locale = lang,
                            )
                        } else {
                            AppGraph.authService.login(email.trim(), password)
                        }
                        // This runs only when the signup or login call returned without throwing.
                        session.didAuthenticate(resp)
                    } catch (cancelled: CancellationException) {
                        // Cancellation is passed on, not reported as an error.
                        throw cancelled
                    } catch (e: Exception) {
                        error = e.message ?: errGeneric
                    } finally {
                        loading = false
                    }
                }
            },
            enabled = canSubmit,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // The spinner replaces the label while `loading` is true; the button is disabled
            // during that time too.
            if (loading) {
                CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
            } else {
                Text(stringResource(if (isSignup) R.string.auth_create_account else R.string.auth_login))
            }
        }

        // Password reset is offered only on the login tab.
        if (!isSignup) {
            TextButton(onClick = { resetOpen = true }, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.auth_forgot_password))
            }
        }

        // The "or" divider and provider buttons appear only when at least one provider is
        // configured.
        if (googleEnabled || appleEnabled) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HorizontalDivider(modifier = Modifier.weight(1f))
                Text(
                    stringResource(R.string.auth_or),
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
                HorizontalDivider(modifier = Modifier.weight(1f))
            }
            if (appleEnabled) {
                // This button does not set `loading`, because the Apple flow finishes elsewhere;
                // `exchangeApple` sets it once the result arrives.
                OutlinedButton(
                    onClick = {
                        if (!AppGraph.baseUrlStore.set(baseUrl)) {
                            error = errServerUrl
                            return@OutlinedButton
                        }
                        AppleAuth.launch(context, appleServicesId, AppGraph.baseUrlStore.current)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                ) {
                    Text(stringResource(R.string.auth_continue_apple))
                }
            }
            if (googleEnabled) {
                OutlinedButton(
                    onClick = {
                        if (!AppGraph.baseUrlStore.set(baseUrl)) {
                            error = errServerUrl
                            return@OutlinedButton
                        }
                        loading = true
                        scope.launch {
                            try {
                                // The Google ID token obtained here is exchanged for a session
                                // through the same `social` endpoint Apple uses.
                                val idToken = GoogleSignInHelper.signIn(context, googleClientId)
                                val resp = AppGraph.authService.social("google", idToken)
                                session.didAuthenticate(resp)
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (cancelled: GoogleSignInHelper.CanceledException) {
                                // The user dismissed the picker.
                            } catch (missing: GoogleSignInHelper.NoAccountException) {
                                // A missing Google account gets its own message instead of the
                                // exception text.
                                error = errNoGoogle
                            } catch (e: Exception) {
                                error = e.message ?: errGeneric
                            } finally {
                                loading = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                ) {
                    Text(stringResource(R.string.auth_continue_google))
                }
            }

        }

        // Edits here are only checked and saved when one of the submit or provider buttons is
        // pressed.
        OutlinedTextField(
            value = baseUrl, onValueChange = { baseUrl = it },
            label = { Text(stringResource(R.string.auth_server)) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
    }

    // `error ?: ""` in the dialog text only satisfies the nullable type; the dialog is only built
    // while `error` is non-null.
    if (error != null) {
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text("OK") } },
            title = { Text(stringResource(R.string.auth_error_title)) },
            text = { Text(error ?: "") },
        )
    }
}
