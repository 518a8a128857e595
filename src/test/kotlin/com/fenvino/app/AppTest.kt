package com.fenvino.app

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.fenvino.app.core.AppGraph
import com.fenvino.stubs.api.FenvinoApiStub
import com.fenvino.stubs.keystore.AndroidKeyStoreStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Base of the app's tests: the keystore stand-in installed, the API stand-in started and the app
 * pointed at it, then [MainActivity] started through [FenvinoApp] as on a device.
 */
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()

    protected lateinit var api: FenvinoApiStub
    protected lateinit var controller: ActivityController<MainActivity>
    protected val activity: MainActivity get() = controller.get()
    protected val app: android.app.Application get() = ApplicationProvider.getApplicationContext()

    @Before
    fun startApi() {
        AndroidKeyStoreStub.install()
        api = FenvinoApiStub().start()
        AppGraph.baseUrlStore.set(api.baseUrl)
    }

    /**
     * FileProvider keeps each authority's roots for the life of the process, but every test
     * gets a new cache folder: forget the roots of the tests before.
     */
    @Before
    fun forgetFileProviderRoots() {
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun stopApi() {
        api.stop()
    }

    protected fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return activity
    }

    protected fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /** Waits (real time: the stand-in answers on its own threads) until the text shows. */
    protected fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits in real time, running the main looper, until [condition] holds. Unlike compose's
     * waitUntil it leaves Robolectric's clock alone: moving it on lets OkHttp's call timeout
     * (read from that clock) end calls still in flight.
     */
    protected fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Condition not met in $timeoutMs ms" }
            Thread.sleep(20)
        }
    }

    protected fun string(id: Int, vararg args: Any): String = app.getString(id, *args)

    protected fun field(label: String): SemanticsNodeInteraction =
        compose.onNode(hasSetTextAction() and hasText(label))

    protected fun type(label: String, text: String) = field(label).performTextReplacement(text)

    protected fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Starts the app signed in to a new account (its tokens stored as after a sign-up) and waits for the tabs. */
    protected fun signUp(email: String = "ann@example.com", password: String = "secret-pass") {
        val token = runBlocking { AppGraph.authService.signup(email, password) }
        val expiry = token.expiresAt?.let { java.time.OffsetDateTime.parse(it).toInstant().toEpochMilli() }
        AppGraph.tokenStore.save(token.accessToken, token.refreshToken, expiry)
        launch()
        waitText(string(R.string.nav_account))
    }
}
