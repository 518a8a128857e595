package com.fenvino.app.feature.account

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenvino.app.BuildConfig
import com.fenvino.app.R
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.UpdateChecker

/** One entry of the country menu. */
@Composable
internal fun CountryItemText(label: String) {
    Text(label)
}

/** Asks the server for a newer release; none newer shows the up-to-date message. */
internal suspend fun checkForUpdates(
    checking: MutableState<Boolean>,
    checkMsg: MutableState<Int?>,
    updateInfo: MutableState<UpdateChecker.Latest?>,
) {
    updateInfo.value = UpdateChecker.check(AppGraph.baseUrlStore.current, BuildConfig.VERSION_CODE)
    if (updateInfo.value == null) checkMsg.value = R.string.update_uptodate
    checking.value = false
}
