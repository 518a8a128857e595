package com.fenvino.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import com.fenvino.app.core.AppGraph
import com.fenvino.app.core.LocaleManager
import com.fenvino.app.feature.auth.AppleAuth
import com.fenvino.app.ui.RootScreen
import com.fenvino.app.ui.theme.FenvinoTheme

/**
 * Wraps the context with the user-chosen app language before anything resolves resources,
 * then renders the Compose tree inside the theme.
 */
class MainActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        // Wrapping must happen here, before any resources are resolved, so the whole Activity
        // picks up the chosen language.
        super.attachBaseContext(LocaleManager.wrap(newBase))
    }

    /**
     * Forwards an `fenvino://apple-auth` deep link from the "Sign in with Apple" flow to
     * AppleAuth. No-op for any other intent.
     */
    private fun handleAppleRedirect(intent: Intent?) {
        val data = intent?.data ?: return
        if (data.scheme == "fenvino" && data.host == "apple-auth") {
            AppleAuth.handleRedirect(data)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this deep link rather than the
        // launch intent.
        setIntent(intent)
        handleAppleRedirect(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On a cold start the redirect arrives in the launch intent, not through onNewIntent.
        handleAppleRedirect(intent)
        enableEdgeToEdge()
        setContent {
            FenvinoTheme {
                val session = AppGraph.session
                // The Unit key runs bootstrap once per composition, not on recomposition. A
                // recreated Activity builds a new composition and bootstraps again.
                LaunchedEffect(Unit) { session.bootstrap() }
                Surface(modifier = Modifier.fillMaxSize()) {
                    RootScreen(session)
                }
            }
        }
    }
}
