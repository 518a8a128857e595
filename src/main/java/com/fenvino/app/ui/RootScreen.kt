package com.fenvino.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.fenvino.app.R
import com.fenvino.app.core.session.SessionManager
import com.fenvino.app.core.session.SessionState
import com.fenvino.app.feature.account.AccountScreen
import com.fenvino.app.feature.auth.AuthScreen
import com.fenvino.app.feature.capture.CaptureScreen
import com.fenvino.app.feature.dashboard.DashboardScreen
import com.fenvino.app.feature.documents.ReceiptsScreen

private val TABS = listOf(
    R.string.nav_scan to Icons.Outlined.CameraAlt,
    R.string.nav_receipts to Icons.Outlined.ReceiptLong,
    R.string.nav_dashboard to Icons.Outlined.BarChart,
    R.string.nav_account to Icons.Outlined.Person,
)

/** The session decides the screen: a spinner while loading, sign-in, or the tabs. */
@Composable
fun RootScreen(session: SessionManager) {
    when (session.state) {
        SessionState.LOADING -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        SessionState.SIGNED_OUT -> AuthScreen(session)
        SessionState.AUTHENTICATED -> {
            var tab by rememberSaveable { mutableIntStateOf(0) }
            Scaffold(
                bottomBar = {
                    NavigationBar {
                        TABS.forEachIndexed { index, (label, icon) ->
                            NavigationBarItem(
                                selected = tab == index,
                                onClick = { tab = index },
                                icon = { Icon(icon, contentDescription = null) },
                                label = { Text(stringResource(label)) },
                            )
                        }
                    }
                },
            ) { padding ->
                Box(Modifier.padding(padding)) {
                    when (tab) {
                        0 -> CaptureScreen(session)
                        1 -> ReceiptsScreen()
                        2 -> DashboardScreen()
                        else -> AccountScreen(session)
                    }
                }
            }
        }
    }
}
