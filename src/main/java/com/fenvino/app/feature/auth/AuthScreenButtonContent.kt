/*
 * Builds a Row-scoped composable lambda for the auth submit button. It reads two shared
 * MutableState flags on each composition, so the caller switches the content by changing those
 * flags.
 */
package com.fenvino.app.feature.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.fenvino.app.R

/** Content of the auth submit button: a spinner while loading, else the login/sign-up label. */
internal fun authButtonContent(
    loading: MutableState<Boolean>,
    isSignup: MutableState<Boolean>,
): @Composable RowScope.() -> Unit = {
    if (loading.value) {
        // Shown instead of the label whenever loading is true, regardless of isSignup.
        CircularProgressIndicator(modifier = Modifier.size(20.dp))
    } else {
        Text(
            stringResource(
                if (isSignup.value) R.string.auth_create_account else R.string.auth_login
            )
        )
    }
}
