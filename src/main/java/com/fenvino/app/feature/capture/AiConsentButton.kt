/*
 * Confirm action for the AI consent dialog: updates two caller-owned Compose states, then saves
 * the setting on the caller's scope.
 */
package com.fenvino.app.feature.capture

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.fenvino.app.core.session.SessionManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Confirms the one-time AI opt-in: dismisses the dialog, flips this-post AI on, persists default. */
@Composable
internal fun AiConsentButton(
    scope: CoroutineScope,
    session: SessionManager,
    showAiConsent: MutableState<Boolean>,
    aiOn: MutableState<Boolean>,
) {
    // Both states change before the launch, so the dialog closes without waiting for the network
    // call.
    TextButton(onClick = {
        showAiConsent.value = false
        aiOn.value = true
        scope.launch {
            // A failed setAiDefault is swallowed there, and aiOn stays true.
            enableAiDefault(session)
        }
    }) { Text("Confirm") }
}
