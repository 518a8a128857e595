package com.fenvino.app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.fenvino.app.network.AppJson
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Update check: latest.json above the domain (after dropping /api).
 * After the download, the Android installer is opened for a file from cacheDir. When the user
 * ignores the update, the offered versionCode is recorded (dismissedCode).
 */
object UpdateChecker {

    private const val PREFS = "fenvino_prefs"
    private const val DISMISS_KEY = "update_dismissed_code"
    private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
    /** Downloading the APK needs a longer timeout. */
    private val downloadClient = OkHttpClient.Builder().callTimeout(180, TimeUnit.SECONDS).build()

    @Serializable
    data class Latest(
        val versionCode: Int = 0,
        val versionName: String = "",
        val url: String = "",
        val notes: String = "",
    )

    /** latest.json above the domain: https://domain/latest.json */
    suspend fun fetchLatest(baseDomain: String): Latest? = withContext(Dispatchers.IO) {
        val b = baseDomain.trimEnd('/').removeSuffix("/api").trimEnd('/')
        runCatching {
            // The time parameter defeats caching, so the current latest.json is always read from the server.
            client.newCall(Request.Builder().url("$b/latest.json?t=${System.currentTimeMillis()}").build())
                .execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    val body = r.body?.string() ?: return@withContext null
                    AppJson.json.decodeFromString(Latest.serializer(), body)
                }
        }.getOrNull()
    }

    /** Returns the newest release if its versionCode > the installed one, otherwise null. */
    suspend fun check(baseDomain: String, installedCode: Int): Latest? {
        val latest = fetchLatest(baseDomain) ?: return null
        return if (latest.versionCode > installedCode) latest else null
    }

    // ─── Download and install ────────────────────────────────────────────────

    /** The absolute download URL (a relative URL is completed from baseDomain). */
    fun downloadUrl(baseDomain: String, latest: Latest): String {
        if (latest.url.startsWith("http")) return latest.url
        val b = baseDomain.trimEnd('/').removeSuffix("/api").trimEnd('/')
        return b + if (latest.url.startsWith("/")) latest.url else "/${latest.url}"
    }

    /** Downloads the APK to cacheDir/updates. Returns a content URI through FileProvider for installing, or null on failure. */
    suspend fun downloadApk(
        context: Context,
        baseDomain: String,
        latest: Latest,
    ): Uri? = withContext(Dispatchers.IO) {
        runCatching {
            val url = downloadUrl(baseDomain, latest)
            val req = Request.Builder().url(url).build()
            downloadClient.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val body = r.body ?: return@withContext null
                // Written to a cache folder exposed through FileProvider.
                val dir = File(context.cacheDir, "updates").apply { mkdirs() }
                val out = File(dir, "receipt-helper-${latest.versionCode}.apk")
                body.byteStream().use { input ->
                    FileOutputStream(out).use { input.copyTo(it) }
                }
                FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", out,
                )
            }
        }.getOrNull()
    }

    /** Opens the Android installer for an APK file through a content:// URI from FileProvider. */
    fun installApk(context: Context, apkUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    // ─── Ignoring an update (dismiss) ────────────────────────────────────────

    /** The last versionCode whose update was ignored (0 = no earlier update ignored). */
    fun dismissedCode(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(DISMISS_KEY, 0)

    /** Stores the versionCode of the ignored release. */
    fun dismiss(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(DISMISS_KEY, versionCode).apply()
    }
}
