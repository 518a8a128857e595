/*
 * Wraps the document endpoints of ApiClient. Each method builds a path under /client, sends it
 * through api (requestString, requestBytes, downloadToFile or an upload call), and decodes the
 * JSON reply with AppJson.json into a model type. The class keeps no state besides api, so calls
 * need no order. In query strings only q, category and payment go through enc; status, from and to
 * are inserted as given.
 */
package com.fenvino.app.network

import com.fenvino.app.model.DashboardSummary
import com.fenvino.app.model.Document
import com.fenvino.app.model.DocumentsListResponse
import com.fenvino.app.model.Facets
import com.fenvino.app.model.LineItemUpdate
import com.fenvino.app.model.ReceiptFields
import com.fenvino.app.model.ReportResponse
import com.fenvino.app.model.RestoreResult
import java.io.File
import java.net.URLEncoder
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

@Suppress("unused")
class DocumentService(private val api: ApiClient) {

    suspend fun list(
        status: String? = null,
        from: String? = null,
        to: String? = null,
        q: String? = null,
        limit: Int = 100,
        offset: Int = 0,
    ): List<Document> {
        // limit and offset are always present, so every optional filter can be appended with a
        // leading "&".
        var path = "/client/documents?limit=$limit&offset=$offset"
        if (status != null) path += "&status=$status"
        if (from != null) path += "&from=$from"
        if (to != null) path += "&to=$to"
        // A blank q is dropped, not sent empty. For example, list(status = "new", q = "a b")
        // requests /client/documents?limit=100&offset=0&status=new&q=a+b.
        if (!q.isNullOrBlank()) path += "&q=${enc(q)}"
        val body = api.requestString(path)
        // Only items is returned; any other field of the list wrapper is discarded.
        return AppJson.json.decodeFromString(DocumentsListResponse.serializer(), body).items
    }

    suspend fun get(id: String): Document {
        val body = api.requestString("/client/documents/$id")
        return AppJson.json.decodeFromString(Document.serializer(), body)
    }

    suspend fun facets(): Facets {
        val body = api.requestString("/client/documents/facets")
        return AppJson.json.decodeFromString(Facets.serializer(), body)
    }

    suspend fun duplicates(id: String): List<Document> {
        val body = api.requestString("/client/documents/$id/duplicates")
        // Duplicates come back in the same wrapper shape as list, so the same serializer and items
        // unwrap apply.
        return AppJson.json.decodeFromString(DocumentsListResponse.serializer(), body).items
    }

    suspend fun dashboard(
        status: String?,
        from: String?,
        to: String?,
        category: String?,
        payment: String?,
    ): DashboardSummary {
        // Null filters are left out. With no filters at all the path ends in a bare "?". For
        // example, category = "Food & Drink" becomes category=Food+%26+Drink.
        val params = buildList {
            status?.let { add("status=$it") }
            from?.let { add("from=$it") }
            to?.let { add("to=$it") }
            category?.let { add("category=${enc(it)}") }
            // The dashboard sends this filter as payment_method, while exportEndpoint sends the
            // same value as payment.
            payment?.let { add("payment_method=${enc(it)}") }
        }
        val body = api.requestString("/client/documents/dashboard?${params.joinToString("&")}")
        return AppJson.json.decodeFromString(DashboardSummary.serializer(), body)
    }

    /**
     * Form-style encoding: spaces become "+" and reserved characters such as "&" become percent
     * escapes.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    suspend fun upload(
        imageBytes: ByteArray,
        aiRecognition: Boolean,
        lat: Double? = null,
        lng: Double? = null,
        ocrText: String? = null,
        filename: String = "receipt.jpg",
        mediaType: String = "image/jpeg",
    ): Document {
        // Arguments are passed positionally in uploadPhoto's order, so reordering either signature
        // must keep them aligned.
        val body = api.uploadPhoto(imageBytes, filename, aiRecognition, lat, lng, ocrText, mediaType)
        return AppJson.json.decodeFromString(Document.serializer(), body)
    }

    suspend fun approve(id: String, fields: ReceiptFields?): Document {
        // A null fields value passes null as the request body argument instead of an encoded
        // object.
        val bodyJson = fields?.let { AppJson.json.encodeToString(ReceiptFields.serializer(), it) }
        val body = api.requestString("/client/documents/$id/approve", HttpMethod.POST, bodyJson)
        return AppJson.json.decodeFromString(Document.serializer(), body)
    }

    suspend fun reject(id: String): Document {
        val body = api.requestString("/client/documents/$id/reject", HttpMethod.POST)
        return AppJson.json.decodeFromString(Document.serializer(), body)
    }

    suspend fun unapprove(id: String): Document {
        val body = api.requestString("/client/documents/$id/unapprove", HttpMethod.POST)
        return AppJson.json.decodeFromString(Document.serializer(), body)
    }

    suspend fun reparse(id: String): Document {
        val body = api.requestString("/client/documents/$id/reparse", HttpMethod.POST)
        return AppJson.json.decodeFromString(Document.serializer(), body)
    }

    suspend fun report(id: String, reason: String? = null): String? {
        // The value serializer is nullable, so a null reason is still sent, as {"reason":null}.
        val bodyJson = AppJson.json.encodeToString(
            MapSerializer(String.serializer(), String.serializer().nullable),
            mapOf("reason" to reason)
        )
        val body = api.requestString("/client/documents/$id/report", HttpMethod.POST, bodyJson)
        // Only decoding is wrapped: a reply that doesn't parse as ReportResponse yields null, but
        // failures thrown by requestString still propagate.
        return runCatching {
            AppJson.json.decodeFromString(ReportResponse.serializer(), body).ticket
        }.getOrNull()
    }

    private fun exportEndpoint(
        kind: String,
        from: String?,
        to: String?,
        status: String?,
        category: String?,
        payment: String?,
    ): String {
        // Every later filter starts with "&"; without a status the path reads "?&", no status filter.
        var path = "/client/exports/$kind?" + (status?.let { "status=$it" } ?: "")
        // For example, kind "zip", status "approved" and payment "card" give
        // /client/exports/zip?status=approved&payment=card.
        if (from != null) path += "&from=$from"
        if (to != null) path += "&to=$to"
        if (category != null) path += "&category=${enc(category)}"
        if (payment != null) path += "&payment=${enc(payment)}"
        return path
    }

    /**
     * The three export methods differ only in the kind segment. Each returns whatever File
     * downloadToFile returns.
     */
    suspend fun exportExcelTo(dest: File, from: String?, to: String?, status: String?,
                              category: String? = null, payment: String? = null): File =
        api.downloadToFile(exportEndpoint("excel", from, to, status, category, payment), dest)

    suspend fun exportPdfTo(dest: File, from: String?, to: String?, status: String?,
                            category: String? = null, payment: String? = null): File =
        api.downloadToFile(exportEndpoint("pdf", from, to, status, category, payment), dest)

    suspend fun exportZipTo(dest: File, from: String?, to: String?, status: String?,
                            category: String? = null, payment: String? = null): File =
        api.downloadToFile(exportEndpoint("zip", from, to, status, category, payment), dest)

    suspend fun delete(id: String) {
        // The reply body is ignored; success is simply requestString returning without throwing.
        api.requestString("/client/documents/$id", HttpMethod.DELETE)
    }

    suspend fun image(id: String): ByteArray = api.requestBytes("/client/documents/$id/file")

    suspend fun backupTo(dest: File): File = api.downloadToFile("/client/backup", dest)

    suspend fun restore(zip: File): RestoreResult {
        // The upload always uses the name receipts_backup.zip, whatever the local file is called.
        val body = api.uploadFileStreaming("/client/restore", zip, "receipts_backup.zip", "application/zip")
        return AppJson.json.decodeFromString(RestoreResult.serializer(), body)
    }

    suspend fun updateLineItems(id: String, updates: List<LineItemUpdate>): Document {
        // Updates are sent as a JSON array, so an empty list sends [].
        val bodyJson = AppJson.json.encodeToString(ListSerializer(LineItemUpdate.serializer()), updates)
        val body = api.requestString("/client/documents/$id/line-items", HttpMethod.PATCH, bodyJson)
        return AppJson.json.decodeFromString(Document.serializer(), body)
    }

    suspend fun updateNote(id: String, note: String?): Document {
        // A null note is sent as {"note":null} rather than omitting the key.
        val bodyJson = AppJson.json.encodeToString(
            MapSerializer(String.serializer(), String.serializer().nullable),
            mapOf("note" to note)
        )
        val body = api.requestString("/client/documents/$id/note", HttpMethod.PATCH, bodyJson)
        return AppJson.json.decodeFromString(Document.serializer(), body)
    }
}
