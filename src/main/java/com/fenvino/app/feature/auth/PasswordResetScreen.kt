package com.fenvino.app.feature.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Forgotten password: send a code to the e-mail, then set a new password with that code. */
@Composable
fun PasswordResetScreen(initialEmail: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf(initialEmail) }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var codeSent by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val errGeneric = stringResource(R.string.auth_error_title)

    fun run(action: suspend () -> Unit) {
        loading = true
        scope.launch {
            try {
                action()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (e: Exception) {
                error = e.message ?: errGeneric
            } finally {
                loading = false
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.a11y_back))
        }
        Text(stringResource(R.string.auth_reset_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.auth_reset_intro), style = MaterialTheme.typography.bodyMedium)
        OutlinedTextField(
            value = email, onValueChange = { email = it }, label = { Text(stringResource(R.string.field_email)) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        if (!codeSent) {
            Button(
                onClick = { run { AppGraph.authService.forgotPassword(email.trim()); codeSent = true } },
                enabled = email.isNotBlank() && !loading, modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.auth_reset_send_code)) }
        } else {
            Text(stringResource(R.string.auth_reset_sent), style = MaterialTheme.typography.bodySmall)
            OutlinedTextField(
                value = code, onValueChange = { code = it.trim() }, label = { Text(stringResource(R.string.auth_code)) },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            OutlinedTextField(
                value = newPassword, onValueChange = { newPassword = it },
                label = { Text(stringResource(R.string.auth_new_password)) },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation(),
            )
            Text(stringResource(R.string.auth_password_hint), style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = { run { AppGraph.authService.resetPassword(email.trim(), code, newPassword); done = true } },
                enabled = code.isNotBlank() && newPassword.length >= 8 && !loading, modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.auth_reset_submit)) }
            TextButton(onClick = { run { AppGraph.authService.forgotPassword(email.trim()) } }, enabled = !loading) {
                Text(stringResource(R.string.auth_resend_code))
            }
        }
    }

    if (done) {
        AlertDialog(
            onDismissRequest = onBack,
            confirmButton = { TextButton(onClick = onBack) { Text(stringResource(R.string.ok)) } },
            title = { Text(stringResource(R.string.auth_reset_done_title)) },
            text = { Text(stringResource(R.string.auth_reset_done_body)) },
        )
    }
    error?.let { msg ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton(onClick = { error = null }) { Text(stringResource(R.string.ok)) } },
            title = { Text(errGeneric) },
            text = { Text(msg) },
        )
    }
}
