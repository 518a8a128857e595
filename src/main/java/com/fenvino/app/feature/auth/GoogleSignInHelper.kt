package com.fenvino.app.feature.auth

import android.content.Context

import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/**
 * Native Google sign-in via Credential Manager.
 * Returns a Google **ID token (JWT)** — not the OAuth access token.
 */
object GoogleSignInHelper {

    /**
     * Separate types let callers tell a user cancellation apart from having no usable account.
     */
    class CanceledException : Exception()
    class NoAccountException : Exception()

    /** False while the build-time Web client ID is still the placeholder. */
    fun isConfigured(serverClientId: String): Boolean =
        !serverClientId.startsWith("YOUR_") && serverClientId.contains(".apps.googleusercontent.com")

    /** Returns a Google ID token, or throws [CanceledException] / [NoAccountException]. */
    suspend fun signIn(context: Context, serverClientId: String): String {
        /**
         * Lists every Google account on the device, not only previously authorized ones. With
         * auto-select off, the user must always choose explicitly.
         */
        val option = GetGoogleIdOption.Builder()
            .setServerClientId(serverClientId) // Web client ID → token audience
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build()
        val request = GetCredentialRequest.Builder().addCredentialOption(option).build()
        val manager = CredentialManager.create(context)
        /**
         * Other credential exceptions propagate unchanged to the caller.
         */
        val response = try {
            manager.getCredential(context, request)
        } catch (e: GetCredentialCancellationException) {
            throw CanceledException()
        } catch (e: NoCredentialException) {
            throw NoAccountException()
        }
        val credential = response.credential
        /**
         * A Google ID token arrives as a CustomCredential of this type. Any other credential makes
         * the call throw IllegalArgumentException.
         */
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            return GoogleIdTokenCredential.createFrom(credential.data).idToken
        }
        throw IllegalArgumentException("Unexpected credential type: ${credential.type}")
    }
}
