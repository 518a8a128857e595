/*
 * Renders the account reporting settings as a padded column with a title, a hint, a currency
 * button and a country picker. All state lives in MutableState objects owned by the caller, which
 * this section reads and writes directly. Picking a country shows it at once, then saves it
 * through the session in a coroutine on the given scope, and a failure only writes a message into
 * resultMsg.
 */
package com.fenvino.app.feature.account

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.fenvino.app.R
import com.fenvino.app.core.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AccountScreenSharingSection(
    private val expanded: MutableState<Boolean>,
    private val currency: MutableState<String>,
    private val scope: CoroutineScope,
    private val session: SessionManager,
    private val context: Context,
    private val resultMsg: MutableState<String>,
    private val country: MutableState<String>,
    private val countryExpanded: MutableState<Boolean>,
) : @Composable (ColumnScope) -> Unit {
    /**
     * The ColumnScope argument is not used, because the content builds its own Column.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) =
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            stringResource(R.string.account_reporting),
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            stringResource(R.string.account_reporting_hint),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Currency dropdown
        Box(Modifier) {
            // The button only sets expanded, and the menu reads that flag while dismissing it
            // clears it.
            OutlinedButton(onClick = { expanded.value = true }) {
                Text(currency.value)
                Icon(Icons.Filled.ArrowDropDown, null)
            }
            DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            }
        }

        // Country dropdown
        val currentCountryLabel =
            COUNTRIES.firstOrNull { it.first == country.value }?.second ?: "—"
        // The label is the name paired with the stored country code, and a code with no match in
        // COUNTRIES shows a dash.
        Box(Modifier) {
            OutlinedButton(onClick = { countryExpanded.value = true }) {
                Text(currentCountryLabel)
            }
            DropdownMenu(expanded = countryExpanded.value, onDismissRequest = { countryExpanded.value = false }) {
                // Each entry is destructured into code and name, where the name is shown and the
                // code is stored and sent.
                COUNTRIES.forEach { (code, name) ->
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            country.value = code
                            countryExpanded.value = false
                            scope.launch {
                                // Exceptions from updateCountry are caught here, and the message
                                // falls back to the generic error string when the exception has
                                // none. The country keeps the picked code either way.
                                runCatching { session.updateCountry(code) }
                                    .onFailure { resultMsg.value = it.message ?: context.getString(R.string.error_generic) }
                            }
                        },
                    )
                }
            }
        }
    }
}
