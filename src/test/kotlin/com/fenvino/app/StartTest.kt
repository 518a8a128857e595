/*
 * Launches the app through inherited test helpers (launch, waitText, string, compose). It checks
 * that a fresh start shows the account-creation form and that the committed R ids match the
 * packaged resource table.
 */
package com.fenvino.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StartTest : AppTest() {

    @Test
    fun startsOnTheSignUpFormWithNothingStored() {
        launch()
        // Waiting for this text first ensures the form has rendered before each field is asserted.
        waitText(string(R.string.auth_create_account))
        for (id in listOf(R.string.auth_name_optional, R.string.field_email, R.string.field_password,
            R.string.auth_confirm_password, R.string.auth_create_account)) {
            compose.onNodeWithText(string(id)).assertIsDisplayed()
        }
        // Confirms the manifest's FenvinoApp application class is the one running.
        assertEquals(FenvinoApp::class.java, activity.application.javaClass)
    }

    /** Every id in the committed R.java names the same resource in aapt's table (public.xml pins them). */
    @Test
    fun committedRMatchesTheResourceTable() {
        val res = app.resources
        // Reflection visits every nested R class and each of its static fields, so getInt(null)
        // reads the id without an instance.
        for (type in R::class.java.declaredClasses) for (f in type.declaredFields) {
            val id = f.getInt(null)
            assertEquals(f.name, res.getResourceEntryName(id))
            assertEquals(type.simpleName, res.getResourceTypeName(id))
        }
        // The test environment must report API level 35.
        assertEquals(35, android.os.Build.VERSION.SDK_INT)
    }
}
