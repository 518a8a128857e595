/*
 * Shows one dropdown item for each code and label pair in COUNTRIES and saves the picked country
 * through the account service. A click closes the menu and sets the country state at once, then
 * saves in a coroutine on the given scope. On success the session reloads the user; on failure the
 * old country comes back and the error text goes to resultMsg.
 */
package com.fenvino.app.feature.account

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class AccountScreenCountryMenuContent(
    private val scope: CoroutineScope,
    private val session: SessionManager,
    private val context: Context,
    private val countryExpanded: MutableState<Boolean>,
    private val country: MutableState<String>,
    private val resultMsg: MutableState<String>,
) {

    @Composable
    fun ColumnScope.Content() {
        COUNTRIES.forEach { (code, label) ->
            val onItemClick = remember(code, scope, session, context) {
                {
                    countryExpanded.value = false
                    // Picking the country already shown only closes the menu and sends no request.
                    if (code != country.value) {
                        val prev = country.value
                        // Show the new country right away; restore the previous one if saving fails.
                        country.value = code
                        scope.launch {
                            runCatching { AppGraph.accountService.setCountry(code) }
                                .onSuccess {
                                    session.reloadMe()
                                }
                                .onFailure {
                                    country.value = prev
                                    // Uses the generic error string when the exception has no
                                    // message.
                                    resultMsg.value =
                                        it.message ?: context.getString(R.string.error_generic)
                                }
                        }
                    }
                }
            }
            DropdownMenuItem(
                text = { CountryItemText(label) },
                onClick = onItemClick,
            )
        }
    }
}
