// Stand-in for the Fenvino API server, used by the app's tests and its start command.
// This is NOT the real server. This file: HTTP plumbing, JSON and multipart helpers, export writers.
package com.fenvino.stubs.api

import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.addJsonObject
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.dhatim.fastexcel.Workbook

/** An error answered as `{"detail":[{"msg": message}]}` with the given status. */
internal class HttpError(val status: Int, message: String) : Exception(message)

internal class Res(
    val status: Int,
    val body: ByteArray,
    val type: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

internal fun jsonRes(e: JsonElement, status: Int = 200) = Res(status, e.toString().toByteArray())
internal fun okEmpty() = jsonRes(JsonObject(emptyMap()))
internal fun errorRes(status: Int, msg: String?) = jsonRes(
    buildJsonObject { putJsonArray("detail") { addJsonObject { put("msg", msg ?: "Error") } } }, status,
)

/** One request as the handlers see it; [account] is set for authenticated routes. */
internal class Req(
    val method: String,
    val groups: List<String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
    val startNanos: Long,
) {
    var account: Account? = null
    val acc: Account get() = account ?: throw HttpError(401, "Not authenticated")
    fun q(name: String): String? = query[name]?.trim()?.takeUnless { it.isEmpty() }

    /** The body as a JSON object; an empty body is `{}`, anything else not an object is a 422. */
    fun json(): JsonObject {
        if (body.isEmpty()) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)) as JsonObject }
            .getOrElse { throw HttpError(422, "Invalid JSON body") }
    }

    fun jsonArray(): JsonArray =
        runCatching { Json.parseToJsonElement(String(body, Charsets.UTF_8)) as JsonArray }
            .getOrElse { throw HttpError(422, "Expected a JSON list") }

    fun multipart(): List<Part> = parseMultipart(headers["content-type"], body)
}

internal fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = if ('=' in it) it.substringAfter('=') else ""
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

// ── JSON helpers ────────────────────────────────────────────────────────────────

internal fun Map<String, JsonElement>.s(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
internal fun Map<String, JsonElement>.d(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
internal fun Map<String, JsonElement>.b(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
internal fun Map<String, JsonElement>.has(k: String) = this[k] != null && this[k] !is JsonNull

internal fun JsonObject.required(k: String): String =
    s(k)?.takeIf { it.isNotBlank() } ?: throw HttpError(422, "Field '$k' is required")

internal fun jsonOf(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is List<*> -> JsonArray(v.map(::jsonOf))
    else -> error("not JSON: $v")
}

internal fun round2(x: Double): Double = BigDecimal.valueOf(x).setScale(2, RoundingMode.HALF_UP).toDouble()

internal fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

// ── multipart/form-data ───────────────────────────────────────────────────────────

internal class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray) {
    val text: String get() = String(data, Charsets.UTF_8)
}

internal fun parseMultipart(contentType: String?, body: ByteArray): List<Part> {
    val boundary = Regex("boundary=\"?([^\";]+)\"?").find(contentType.orEmpty())?.groupValues?.get(1)
        ?: throw HttpError(422, "Expected multipart/form-data")
    val delim = "--$boundary".toByteArray()
    val sep = "\r\n--$boundary".toByteArray()
    val parts = mutableListOf<Part>()
    var pos = indexOf(body, delim, 0).takeIf { it >= 0 } ?: throw HttpError(422, "Malformed multipart body")
    pos += delim.size
    while (pos + 2 <= body.size && !(body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte())) {
        val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos)
        if (headEnd < 0) break
        val head = String(body, pos, headEnd - pos, Charsets.UTF_8).lines()
        val end = indexOf(body, sep, headEnd + 4)
        if (end < 0) break
        val disp = head.firstOrNull { it.startsWith("content-disposition", true) }.orEmpty()
        fun param(n: String) = Regex(";\\s*$n=\"([^\"]*)\"").find(disp)?.groupValues?.get(1)
        val type = head.firstOrNull { it.startsWith("content-type", true) }?.substringAfter(':')?.trim()
        parts += Part(param("name").orEmpty(), param("filename"), type, body.copyOfRange(headEnd + 4, end))
        pos = end + sep.size
    }
    return parts
}

private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..hay.size - needle.size) {
        for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

// ── exports ─────────────────────────────────────────────────────────────────

/** One exported receipt row: date, merchant, category, payment, total, currency, base amount. */
internal class ExportRow(
    val date: String, val merchant: String, val category: String, val payment: String,
    val total: Double?, val currency: String, val base: Double?,
)

internal fun writeXlsx(rows: List<ExportRow>, baseCurrency: String): ByteArray {
    val out = ByteArrayOutputStream()
    val wb = Workbook(out, "Fenvino", "1.0")
    val ws = wb.newWorksheet("Receipts")
    listOf("Date", "Merchant", "Category", "Payment method", "Total", "Currency", "Base amount ($baseCurrency)")
        .forEachIndexed { c, h -> ws.value(0, c, h); ws.style(0, c).bold().set() }
    rows.forEachIndexed { i, r ->
        val row = i + 1
        ws.value(row, 0, r.date); ws.value(row, 1, r.merchant); ws.value(row, 2, r.category)
        ws.value(row, 3, r.payment); r.total?.let { ws.value(row, 4, it) }; ws.value(row, 5, r.currency)
        r.base?.let { ws.value(row, 6, it) }
    }
    wb.finish()
    return out.toByteArray()
}

internal fun writePdf(rows: List<ExportRow>, title: String): ByteArray {
    val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
    // Standard-14 fonts only cover WinAnsi; anything else is shown as '?'.
    fun safe(s: String) = s.map { c -> if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("")
    val lines = listOf(title, "") + rows.map {
        "${it.date}   ${it.merchant}   ${it.total?.let { t -> "%.2f".format(t) } ?: "-"} ${it.currency}"
    }
    PDDocument().use { doc ->
        lines.chunked(48).forEach { pageLines ->
            val page = PDPage(PDRectangle.A4).also(doc::addPage)
            PDPageContentStream(doc, page).use { cs ->
                cs.beginText(); cs.setFont(font, 11f); cs.setLeading(15f)
                cs.newLineAtOffset(50f, PDRectangle.A4.height - 60f)
                pageLines.forEach { cs.showText(safe(it)); cs.newLine() }
                cs.endText()
            }
        }
        return ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }
}

internal fun zipOf(entries: List<Pair<String, ByteArray>>): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { z ->
        entries.forEach { (name, data) -> z.putNextEntry(ZipEntry(name)); z.write(data); z.closeEntry() }
    }
    return out.toByteArray()
}

internal fun csvCell(s: String?): String =
    s.orEmpty().let { if (it.any { c -> c == ',' || c == '"' || c == '\n' }) "\"" + it.replace("\"", "\"\"") + "\"" else it }

internal fun extensionFor(contentType: String, filename: String?): String = when (contentType.substringBefore(';').lowercase()) {
    "image/jpeg", "image/jpg" -> "jpg"
    "image/png" -> "png"
    "image/webp" -> "webp"
    "image/heic" -> "heic"
    "application/pdf" -> "pdf"
    else -> filename?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 }?.lowercase() ?: "bin"
}

internal fun contentTypeFor(ext: String): String = when (ext.lowercase()) {
    "jpg", "jpeg" -> "image/jpeg"
    "png" -> "image/png"
    "webp" -> "image/webp"
    "heic" -> "image/heic"
    "pdf" -> "application/pdf"
    else -> "application/octet-stream"
}
