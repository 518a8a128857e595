/*
 * Row content that shows a label followed by a drop-down arrow, for use inside a button or another
 * row.
 */
package com.fenvino.app.feature.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class CurrencyLabelIcon(private val currentLabel: String) :
    @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(currentLabel)
        // The null content description marks the arrow as decorative.
        Icon(Icons.Filled.ArrowDropDown, null)
    }
}
