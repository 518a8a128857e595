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
 * الفحص عن تحديث: latest.json فوق الدومين (بعد حذف /api).
 * بعد التحميل يُفتح مثبّت الأندرويد لملف من cacheDir. عند تجاهل المستخدم للتحديث
 * يُسجَّل versionCode المعروض (dismissedCode).
 */
object UpdateChecker {

    private const val PREFS = "fenvino_prefs"
    private const val DISMISS_KEY = "update_dismissed_code"
    private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
    /** تحميل الـ APK يحتاج مهلة أطول. */
    private val downloadClient = OkHttpClient.Builder().callTimeout(180, TimeUnit.SECONDS).build()

    @Serializable
    data class Latest(
        val versionCode: Int = 0,
        val versionName: String = "",
        val url: String = "",
        val notes: String = "",
    )

    /** latest.json فوق الدومين: https://domain/latest.json */
    suspend fun fetchLatest(baseDomain: String): Latest? = withContext(Dispatchers.IO) {
        val b = baseDomain.trimEnd('/').removeSuffix("/api").trimEnd('/')
        runCatching {
            // معامل الوقت يمنع الكاش حتى يُقرأ latest.json الحديث من الخادم دوماً.
            client.newCall(Request.Builder().url("$b/latest.json?t=${System.currentTimeMillis()}").build())
                .execute().use { r ->
                    if (!r.isSuccessful) return@withContext null
                    val body = r.body?.string() ?: return@withContext null
                    AppJson.json.decodeFromString(Latest.serializer(), body)
                }
        }.getOrNull()
    }

    /** يرجع الإصدار الأحدث إن كان versionCode > الحالي، وإلا null. */
    suspend fun check(baseDomain: String, installedCode: Int): Latest? {
        val latest = fetchLatest(baseDomain) ?: return null
        return if (latest.versionCode > installedCode) latest else null
    }

    // ─── تحميل وتثبيت ────────────────────────────────────────────────────────

    /** رابط التحميل المطلق (الرابط النسبي يُكمَّل من baseDomain). */
    fun downloadUrl(baseDomain: String, latest: Latest): String {
        if (latest.url.startsWith("http")) return latest.url
        val b = baseDomain.trimEnd('/').removeSuffix("/api").trimEnd('/')
        return b + if (latest.url.startsWith("/")) latest.url else "/${latest.url}"
    }

    /** يُحمّل الـ APK إلى cacheDir/updates. يُرجع content URI عبر FileProvider للتثبيت أو null عند الفشل. */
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
                // الكتابة في cache folder مكشوف عبر FileProvider.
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

    /** يفتح مثبّت الأندرويد لملف APK عبر content:// URI من FileProvider. */
    fun installApk(context: Context, apkUri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    // ─── تجاهل التحديث (dismiss) ─────────────────────────────────────────────

    /** آخر versionCode تم تجاهل تحديثه (0 = لم يُتجاهَل تحديث سابق). */
    fun dismissedCode(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(DISMISS_KEY, 0)

    /** يُخزّن versionCode الإصدار الذي تم تجاهله. */
    fun dismiss(context: Context, versionCode: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(DISMISS_KEY, versionCode).apply()
    }
}
