// Stand-in for the Fenvino API server, used by the app's tests and its start command.
// This is NOT the real server. This file: documents, dashboard, exports, backup/restore.
// The stand-in reads no receipt (no AI, no OCR): uploaded files are stored and flagged for review.
package com.fenvino.stubs.api

import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

internal class Doc(val id: String, val accountId: String, val file: ByteArray, val contentType: String) {
    val hash = sha256(file)
    val f = LinkedHashMap<String, JsonElement>()                    // stored fields, snake_case
    val items = mutableListOf<MutableMap<String, JsonElement>>()   // line items, snake_case
    operator fun set(k: String, v: Any?) { f[k] = jsonOf(v) }
    fun str(k: String) = f.s(k)
    fun num(k: String) = f.d(k)
    fun flag(k: String) = f.b(k) == true
    val createdAt get() = str("created_at").orEmpty()
    val date get() = str("receipt_date") ?: createdAt.take(10)
}

private val RECEIPT_FIELDS = listOf(
    "merchant", "merchant_country", "receipt_date", "total_amount", "currency", "vat_amount", "vat_rate",
    "subtotal_amount", "tip_amount", "category", "payment_method",
)
private val NUMERIC = setOf("total_amount", "vat_amount", "vat_rate", "subtotal_amount", "tip_amount",
    "qty", "unit_amount", "amount")
private val STORED = listOf(
    "status", "source", "original_filename", "merchant", "merchant_canonical", "merchant_country", "receipt_date",
    "receipt_time", "total_amount", "currency", "vat_amount", "vat_rate", "subtotal_amount", "tip_amount",
    "category", "payment_method", "receipt_number", "note", "llm_provider", "llm_model", "quality_ok",
    "needs_review", "parse_error", "possible_duplicate", "duplicate_of", "has_photo", "created_at", "parsed_at",
    "approved_at", "review_flags", "focus_mode", "processing_ms", "lat", "lng", "ocr_text",
)
private val ITEM_FIELDS = listOf("description", "qty", "unit_amount", "amount", "vat_rate", "vat_amount", "included")
private val DEFAULT_CATEGORIES = listOf("Food", "Groceries", "Transport", "Travel", "Office", "Fuel", "Other")
private val DEFAULT_PAYMENTS = listOf("Cash", "Card", "Twint", "Bank transfer")
private const val XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

internal fun nowIso(): String = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS).toString()

private fun vatMaxRate(country: String?) = when (country?.uppercase()) {
    "CH" -> 8.1; "DE" -> 19.0; "FR" -> 20.0; "IT" -> 22.0; "AT" -> 20.0; else -> 25.0
}

private fun attachment(name: String) = mapOf("Content-Disposition" to "attachment; filename=\"$name\"")

// ── derived values ──────────────────────────────────────────────────────────────

internal fun FenvinoApiStub.ownDoc(req: Req): Doc =
    docs[req.groups[0]]?.takeIf { it.accountId == req.acc.id } ?: throw HttpError(404, "Document not found")

/** Rate to turn 1 unit of [from] into [to]: 1.0 for the same currency, else a set rate (or its inverse). */
internal fun FenvinoApiStub.rate(from: String?, to: String): Double? = when {
    from == null -> null
    from.equals(to, true) -> 1.0
    else -> fxRates["${from.uppercase()}>${to.uppercase()}"] ?: fxRates["${to.uppercase()}>${from.uppercase()}"]?.let { 1 / it }
}

private fun itemsSum(d: Doc): Double? =
    if (d.items.isEmpty()) null else round2(d.items.filter { it.b("included") != false }.sumOf { it.d("amount") ?: 0.0 })

private fun mismatch(d: Doc): Boolean = d.num("total_amount")?.let { abs(it - (itemsSum(d) ?: 0.0)) > 0.009 } ?: false

private fun applyReviewFlags(d: Doc) {
    val flags = listOfNotNull(
        "Merchant missing".takeIf { d.str("merchant").isNullOrBlank() },
        "Date missing".takeIf { d.str("receipt_date").isNullOrBlank() },
        "Total missing".takeIf { d.num("total_amount") == null },
        "Currency missing".takeIf { d.str("currency").isNullOrBlank() },
    )
    d["review_flags"] = flags
    d["needs_review"] = flags.isNotEmpty()
}

internal fun FenvinoApiStub.docJson(d: Doc, processing: Boolean = false): JsonObject {
    val acc = accounts.getValue(d.accountId)
    val sum = itemsSum(d)
    val total = d.num("total_amount")
    val included = if (d.items.any { it.b("included") == false }) sum else null
    val cur = d.str("currency")
    val r = if (cur != null && !cur.equals(acc.baseCurrency, true)) rate(cur, acc.baseCurrency) else null
    val vat = d.items.filter { it.b("included") != false && it.d("vat_rate") != null }.groupBy { it.d("vat_rate")!! }
    return buildJsonObject {
        put("id", d.id)
        STORED.forEach { put(it, d.f[it] ?: JsonNull) }
        put("processing", processing)
        put("vat_max_rate", vatMaxRate(acc.country))
        put("items_sum", sum)
        put("items_total_mismatch", mismatch(d))
        put("included_amount", included)
        put("base_amount", r?.let { total?.let { t -> round2(t * it) } })
        put("included_base_amount", r?.let { included?.let { t -> round2(t * it) } })
        put("base_currency", r?.let { acc.baseCurrency })
        put("fx_rate", r)
        // Rates exist here only as set through setFxRate. The answer dates them today and labels
        // them with a fixed source, so no rate history is kept.
        put("fx_as_of", r?.let { LocalDate.now(ZoneOffset.UTC).toString() })
        put("fx_source", r?.let { "stub rates" })
        putJsonArray("vat_summary") {
            vat.forEach { (rate, its) -> addJsonObject { put("rate", rate); put("amount", round2(its.sumOf { it.d("vat_amount") ?: 0.0 })) } }
        }
        put("line_items", JsonArray(d.items.sortedBy { it.d("line_no") }.map { JsonObject(it) }))
        put("file_url", "/api/client/documents/${d.id}/file")
    }
}

private fun statusMatches(d: Doc, status: String?) = when (status) {
    null, "all" -> true
    "needs_review" -> d.flag("needs_review")
    "duplicates" -> d.flag("possible_duplicate")
    "odd" -> mismatch(d)
    "processing" -> false   // stored documents are never mid-processing
    else -> d.str("status") == status
}

/** The caller's documents, newest first, filtered by status/from/to/q/category/payment. */
private fun FenvinoApiStub.select(req: Req, paymentParam: String): List<Doc> {
    val status = req.q("status"); val from = req.q("from"); val to = req.q("to")
    val q = req.q("q")?.lowercase(); val cat = req.q("category"); val pay = req.q(paymentParam)
    return docs.values.filter { it.accountId == req.acc.id }.reversed().sortedByDescending { it.createdAt }.filter { d ->
        statusMatches(d, status) &&
            (from == null || d.date >= from) && (to == null || d.date <= to) &&
            (q == null || listOf("merchant", "note", "original_filename").any { d.str(it)?.lowercase()?.contains(q) == true }) &&
            (cat == null || (d.str("category") ?: "Other").equals(cat, true)) &&
            (pay == null || d.str("payment_method")?.equals(pay, true) == true)
    }
}

// ── document endpoints ──────────────────────────────────────────────────────────

internal fun FenvinoApiStub.listDocs(req: Req): Res {
    val limit = req.q("limit")?.toIntOrNull() ?: 100
    val offset = req.q("offset")?.toIntOrNull() ?: 0
    val page = select(req, "payment_method").drop(offset.coerceAtLeast(0)).take(limit.coerceAtLeast(0))
    return jsonRes(buildJsonObject { put("items", JsonArray(page.map { docJson(it) })) })
}

internal fun FenvinoApiStub.uploadDoc(req: Req): Res {
    val a = req.acc
    val parts = req.multipart()
    fun text(name: String) = parts.firstOrNull { it.name == name }?.text?.trim()?.takeIf { it.isNotEmpty() }
    val file = parts.firstOrNull { it.name == "file" } ?: throw HttpError(422, "File is required")
    if (file.data.isEmpty()) throw HttpError(422, "File is empty")
    // The credit is charged, but the file is still stored unread like any other upload.
    if (text("ai_recognition") == "true") {
        if (a.credits <= 0) throw HttpError(402, "No scan credits left")
        a.credits--
    }
    val type = file.contentType ?: contentTypeFor(file.filename?.substringAfterLast('.', "").orEmpty())
    val d = Doc(UUID.randomUUID().toString(), a.id, file.data, type)
    val earlier = docs.values.firstOrNull { it.accountId == a.id && it.hash == d.hash }
    val now = nowIso()
    d["status"] = "parsed"; d["source"] = "upload"; d["original_filename"] = file.filename
    d["has_photo"] = type.startsWith("image/"); d["created_at"] = now; d["parsed_at"] = now
    d["possible_duplicate"] = earlier != null; d["duplicate_of"] = earlier?.id; d["focus_mode"] = true
    text("lat")?.toDoubleOrNull()?.let { d["lat"] = it }
    text("lng")?.toDoubleOrNull()?.let { d["lng"] = it }
    text("ocr_text")?.let { d["ocr_text"] = it }
    applyReviewFlags(d)
    docs[d.id] = d
    d["processing_ms"] = (System.nanoTime() - req.startNanos) / 1_000_000
    return jsonRes(docJson(d))
}

internal fun FenvinoApiStub.duplicates(req: Req): Res {
    val d = ownDoc(req)
    val others = docs.values.filter { it.accountId == d.accountId && it.hash == d.hash && it.id != d.id }.reversed()
    return jsonRes(buildJsonObject { put("items", JsonArray(others.map { docJson(it) })) })
}

internal fun FenvinoApiStub.facets(req: Req): Res {
    val mine = docs.values.filter { it.accountId == req.acc.id }
    return jsonRes(buildJsonObject {
        put("categories", JsonArray((DEFAULT_CATEGORIES + mine.mapNotNull { it.str("category") }).distinct().map(::JsonPrimitive)))
        put("payment_methods", JsonArray((DEFAULT_PAYMENTS + mine.mapNotNull { it.str("payment_method") }).distinct().map(::JsonPrimitive)))
        put("vat_max_rate", vatMaxRate(req.acc.country))
        put("tax_name", "VAT")
    })
}

internal fun FenvinoApiStub.approve(req: Req): Res {
    val d = ownDoc(req)
    val b = req.json()
    val changes = RECEIPT_FIELDS.filter { b.has(it) }.associateWith { k ->
        if (k in NUMERIC) jsonOf(b.d(k) ?: throw HttpError(422, "Invalid number for $k"))
        else jsonOf(b.s(k)!!.trim().let { if (k == "currency" || k == "merchant_country") it.uppercase() else it })
    }
    val merged = d.f + changes
    if (merged.d("total_amount") == null) throw HttpError(422, "Total is required")
    if (merged.s("currency").isNullOrBlank()) throw HttpError(422, "Currency is required")
    if (merged.s("merchant").isNullOrBlank()) throw HttpError(422, "Merchant is required")
    val date = merged.s("receipt_date")
    if (date.isNullOrBlank()) throw HttpError(422, "Date is required")
    runCatching { LocalDate.parse(date) }.getOrElse { throw HttpError(422, "Invalid date: $date") }
    d.f.putAll(changes)
    d["status"] = "approved"; d["approved_at"] = nowIso(); d["needs_review"] = false; d["review_flags"] = emptyList<String>()
    return jsonRes(docJson(d))
}

internal fun FenvinoApiStub.unapprove(req: Req): Res {
    val d = ownDoc(req)
    d["status"] = "parsed"; d["approved_at"] = null
    return jsonRes(docJson(d))
}

internal fun FenvinoApiStub.reject(req: Req): Res {
    val d = ownDoc(req)
    d["status"] = "rejected"; d["approved_at"] = null
    return jsonRes(docJson(d))
}

/** No parser here: re-check what is missing; the answer says "processing" once, the stored doc is done. */
internal fun FenvinoApiStub.reparse(req: Req): Res {
    val d = ownDoc(req)
    applyReviewFlags(d)
    if (d.str("status") != "approved") d["status"] = "parsed"
    d["parsed_at"] = nowIso()
    return jsonRes(docJson(d, processing = true))
}

internal fun FenvinoApiStub.patchLineItems(req: Req): Res {
    val d = ownDoc(req)
    val work = d.items.map { it.toMutableMap() }.toMutableList()   // applied only if every update is valid
    fun copyFields(u: JsonObject, item: MutableMap<String, JsonElement>) = ITEM_FIELDS.filter { u.has(it) }.forEach { k ->
        item[k] = when (k) {
            in NUMERIC -> jsonOf(u.d(k) ?: throw HttpError(422, "Invalid number for $k"))
            "included" -> jsonOf(u.b(k) ?: throw HttpError(422, "Invalid value for included"))
            else -> jsonOf(u.s(k))
        }
    }
    for (u in req.jsonArray().map { it as? JsonObject ?: throw HttpError(422, "Expected a list of objects") }) {
        val id = u.s("id")
        if (id == null) {
            if (u.b("delete") == true) continue
            val next = (work.maxOfOrNull { it.d("line_no")?.toInt() ?: 0 } ?: 0) + 1
            val item = mutableMapOf<String, JsonElement>("id" to jsonOf(UUID.randomUUID().toString()),
                "line_no" to jsonOf(next), "included" to jsonOf(true))
            copyFields(u, item)
            if (!item.has("amount")) {
                val qty = item.d("qty"); val unit = item.d("unit_amount")
                if (qty != null && unit != null) item["amount"] = jsonOf(round2(qty * unit))
            }
            work += item
        } else {
            val item = work.firstOrNull { it.s("id") == id } ?: throw HttpError(404, "Line item not found")
            if (u.b("delete") == true) work.remove(item) else copyFields(u, item)
        }
    }
    d.items.clear(); d.items.addAll(work)
    return jsonRes(docJson(d))
}

internal fun FenvinoApiStub.patchNote(req: Req): Res {
    val d = ownDoc(req)
    d["note"] = req.json().s("note")?.trim()?.takeIf { it.isNotEmpty() }
    return jsonRes(docJson(d))
}

internal fun FenvinoApiStub.report(req: Req): Res {
    ownDoc(req)
    req.json()   // the reason is accepted but kept nowhere: nobody reads reports here
    return jsonRes(buildJsonObject { put("ticket", "T-%06d".format(++ticketCounter)) })
}

// ── dashboard & exports ────────────────────────────────────────────────────────

internal fun FenvinoApiStub.dashboard(req: Req): Res {
    val base = req.acc.baseCurrency
    val sel = select(req, "payment_method").filter { it.num("total_amount") != null }
    class Cat(var amount: Double = 0.0, val originals: LinkedHashMap<String, Double> = LinkedHashMap())
    val cats = LinkedHashMap<String, Cat>()
    val curs = LinkedHashMap<String, DoubleArray>()   // currency -> [original, base]
    var total = 0.0
    for (d in sel) {
        val amount = d.num("total_amount")!!
        val cur = d.str("currency")?.uppercase() ?: base
        val converted = rate(cur, base)?.let { round2(amount * it) } ?: 0.0
        total += converted
        val c = cats.getOrPut(d.str("category") ?: "Other") { Cat() }
        c.amount += converted
        c.originals[cur] = (c.originals[cur] ?: 0.0) + amount
        curs.getOrPut(cur) { DoubleArray(2) }.let { it[0] += amount; it[1] += converted }
    }
    return jsonRes(buildJsonObject {
        put("currency", base); put("count", sel.size); put("total", round2(total))
        putJsonArray("by_category") {
            cats.entries.sortedByDescending { it.value.amount }.forEach { (name, c) ->
                addJsonObject {
                    put("category", name); put("amount", round2(c.amount))
                    putJsonArray("originals") { c.originals.forEach { (k, v) -> addJsonObject { put("currency", k); put("amount", round2(v)) } } }
                }
            }
        }
        putJsonArray("by_currency") {
            curs.forEach { (k, v) -> addJsonObject { put("currency", k); put("original", round2(v[0])); put("base", round2(v[1])) } }
        }
    })
}

private fun FenvinoApiStub.exportRow(d: Doc, base: String): ExportRow {
    val total = d.num("total_amount")
    val cur = d.str("currency")
    return ExportRow(d.date, d.str("merchant").orEmpty(), d.str("category").orEmpty(), d.str("payment_method").orEmpty(),
        total, cur.orEmpty(), total?.let { t -> rate(cur ?: base, base)?.let { round2(t * it) } })
}

private fun fileName(d: Doc): String {
    val merchant = d.str("merchant")?.replace(Regex("[^A-Za-z0-9-]+"), "_")?.trim('_')?.take(40)?.ifEmpty { null } ?: "receipt"
    return "${d.date}_${merchant}_${d.id}.${extensionFor(d.contentType, d.str("original_filename"))}"
}

internal fun FenvinoApiStub.export(req: Req): Res {
    val a = req.acc
    val sel = select(req, "payment")
    val rows = sel.map { exportRow(it, a.baseCurrency) }
    return when (req.groups[0]) {
        "excel" -> Res(200, writeXlsx(rows, a.baseCurrency), XLSX, attachment("receipts.xlsx"))
        "pdf" -> Res(200, writePdf(rows, "Fenvino receipts - ${a.email} - ${LocalDate.now()} (${rows.size})"),
            "application/pdf", attachment("receipts.pdf"))
        else -> {
            val csv = StringBuilder("date,merchant,category,payment_method,total,currency,base_amount,base_currency,file\n")
            sel.zip(rows).forEach { (d, r) ->
                csv.append(listOf(r.date, r.merchant, r.category, r.payment, r.total?.toString(), r.currency,
                    r.base?.toString(), a.baseCurrency, fileName(d)).joinToString(",", postfix = "\n") { csvCell(it) })
            }
            val entries = sel.map { fileName(it) to it.file } + ("receipts.csv" to csv.toString().toByteArray())
            Res(200, zipOf(entries), "application/zip", attachment("receipts.zip"))
        }
    }
}

// ── backup / restore ───────────────────────────────────────────────────────────

private fun backupPath(d: Doc) = "files/${d.id}.${extensionFor(d.contentType, d.str("original_filename"))}"

internal fun FenvinoApiStub.backup(req: Req): Res {
    val mine = docs.values.filter { it.accountId == req.acc.id }
    val index = buildJsonObject {
        put("format", "fenvino-backup"); put("version", 1); put("exported_at", nowIso())
        put("documents", JsonArray(mine.map { d ->
            JsonObject(docJson(d) + mapOf("content_type" to jsonOf(d.contentType), "file" to jsonOf(backupPath(d))))
        }))
    }
    val entries = listOf("documents.json" to index.toString().toByteArray()) + mine.map { backupPath(it) to it.file }
    return Res(200, zipOf(entries), "application/zip", attachment("fenvino-backup.zip"))
}

internal fun FenvinoApiStub.restore(req: Req): Res {
    val a = req.acc
    val zip = req.multipart().firstOrNull { it.name == "file" }?.data ?: throw HttpError(422, "Not a backup file")
    val entries = runCatching {
        ZipInputStream(ByteArrayInputStream(zip)).use { z ->
            generateSequence { z.nextEntry }.filter { !it.isDirectory }.associate { it.name to z.readAllBytes() }
        }
    }.getOrDefault(emptyMap())
    val list = runCatching {
        val root = Json.parseToJsonElement(String(entries.getValue("documents.json"), Charsets.UTF_8))
        ((root as? JsonObject)?.get("documents") ?: root) as JsonArray
    }.getOrElse { throw HttpError(422, "Not a backup file") }
    var created = 0
    var skipped = 0
    for (o in list.map { it as? JsonObject ?: throw HttpError(422, "Not a backup file") }) {
        val bytes = o.s("file")?.let { entries[it] }
        val oldId = o.s("id")
        val mine = docs.values.filter { it.accountId == a.id }
        if (bytes == null || mine.any { it.id == oldId || it.hash == sha256(bytes) }) { skipped++; continue }
        val id = oldId?.takeIf { it !in docs } ?: UUID.randomUUID().toString()
        val d = Doc(id, a.id, bytes, o.s("content_type") ?: contentTypeFor(o.s("file")!!.substringAfterLast('.')))
        STORED.forEach { k -> o[k]?.takeIf { it !is JsonNull }?.let { d.f[k] = it } }
        if (d.str("status") == null) d["status"] = "parsed"
        if (d.str("created_at") == null) d["created_at"] = nowIso()
        (o["line_items"] as? JsonArray)?.forEach { it ->
            val item = (it as? JsonObject)?.filterKeys { k -> k == "id" || k == "line_no" || k in ITEM_FIELDS } ?: return@forEach
            d.items += item.toMutableMap().apply { if (!has("id")) put("id", jsonOf(UUID.randomUUID().toString())) }
        }
        docs[d.id] = d
        created++
    }
    return jsonRes(buildJsonObject { put("created", created); put("skipped", skipped); put("total", created + skipped) })
}
