package com.fenvino.app.core

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/**
 * In-app language switching. Applied by wrapping the Activity's base context in
 * attachBaseContext, before any resources resolve. Falls back to the system locale when the
 * stored tag is blank.
 */
object LocaleManager {
    private const val PREFS = "fenvino_prefs"
    private const val KEY = "app_language"

    /** Supported tags; "" follows the system. */
    val supported = listOf("", "en", "de", "fr", "it")

    /**
     * A missing key yields "", which means following the system. The elvis operator covers the
     * platform-typed null.
     */
    fun current(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "") ?: ""

    fun set(context: Context, tag: String) {
        // apply updates the in-memory preferences at once, so the next wrap sees the new tag.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
    }

    /** Wrap [base] with the chosen locale (no-op when following the system). */
    fun wrap(base: Context): Context {
        val tag = current(base)
        if (tag.isBlank()) return base
        val locale = Locale.forLanguageTag(tag)
        // This is a process-wide side effect: default-locale formatting follows the chosen
        // language too.
        Locale.setDefault(locale)
        val config = Configuration(base.resources.configuration)
        config.setLocale(locale)
        return base.createConfigurationContext(config)
    }
}
