/*
 * Sends the login id and code to accountService.approveWebLogin, then writes the localized success
 * or failure text to resultMsg, chosen by the boolean the call returns.
 */
package com.fenvino.app.feature.account

import android.content.Context

import androidx.compose.runtime.MutableState

import com.fenvino.app.R
import com.fenvino.app.core.AppGraph

/** Approves a web sign-in and reports the localized result. */
private suspend fun approveWebLoginAndReport(
    loginId: String,
    code: String,
    context: Context,
    resultMsg: MutableState<String?>,
) {
    val ok = AppGraph.accountService.approveWebLogin(loginId, code)
    resultMsg.value = context.getString(if (ok) R.string.weblogin_ok else R.string.weblogin_failed)
}
