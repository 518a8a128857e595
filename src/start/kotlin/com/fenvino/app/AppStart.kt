package com.fenvino.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.fenvino.app.core.AppGraph
import com.fenvino.stubs.api.FenvinoApiStub
import com.fenvino.stubs.keystore.AndroidKeyStoreStub
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app on its host here, Robolectric: the API stand-in on 127.0.0.1, the app pointed at
 * it, MainActivity launched through FenvinoApp. Prints the texts of the first screen and writes a
 * PNG of it to target/start-screen.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStub.install()
        val api = FenvinoApiStub().start()
        try {
            AppGraph.baseUrlStore.set(api.baseUrl)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            println("Fenvino started, API stand-in at ${api.baseUrl}. The first screen shows:")
            texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            val file = File(System.getProperty("screenshot.dir") ?: "target", "start-screen.png")
            file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        } finally {
            api.stop()
        }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() },
        ) + node.children.flatMap { texts(it) }
}
