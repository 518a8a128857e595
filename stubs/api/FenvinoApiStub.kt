// Stand-in for the Fenvino API server, used by the app's tests and its start command.
// This is NOT the real server: an in-memory imitation written from the app's client code.
// This file: server lifecycle, routing, test controls, auth and account endpoints.
package com.fenvino.stubs.api

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class Account(val id: String, val email: String) {
    var name: String? = null
    var locale = "en"
    var region = "ch"
    var baseCurrency = "CHF"
    var country: String? = null
    var aiDefault = false
    var credits = 10
    var planTier = "free"
    var emailVerified = false
    var locationConsent = false
    var shareForAnalysis = false
    var groupName: String? = null
    var groupLogo: ByteArray? = null
    var salt: ByteArray? = null
    var pwHash: ByteArray? = null
    var resetCode: String? = null      // active (single-use) reset code
    var lastResetSent: String? = null
    var verifyCode: String? = null
    var lastVerifySent: String? = null
}

private class AccessToken(val sessionId: String, val accountId: String, var expiresAt: Instant)
private class WebLogin(val code: String, var approved: Boolean = false)
private class Release(val code: Int, val name: String, val apk: ByteArray, val notes: String)
private class Route(val method: String, val pattern: Regex, val auth: Boolean, val handler: (Req) -> Res)

class FenvinoApiStub {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val requests = AtomicInteger()
    private val random = SecureRandom()
    internal val lock = Any()

    internal val accounts = LinkedHashMap<String, Account>()          // by id
    internal val docs = LinkedHashMap<String, Doc>()                  // by id, insertion = upload order
    internal val fxRates = HashMap<String, Double>()                  // "EUR>CHF" -> rate
    internal var ticketCounter = 0
    private val accessTokens = HashMap<String, AccessToken>()
    private val refreshTokens = HashMap<String, AccessToken>()        // refresh -> session (account, session id)
    private val webLogins = HashMap<String, WebLogin>()
    private val releases = HashMap<Int, Release>()
    private var latest: Release? = null

    @Volatile var accessTtlSeconds: Long = 3600
    val requestCount: Int get() = requests.get()
    val baseUrl: String get() = "http://127.0.0.1:${server?.address?.port ?: error("stub not started")}"

    fun start(): FenvinoApiStub {
        val pool = Executors.newFixedThreadPool(6) { r -> Thread(r, "fenvino-stub").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> handle(ex) }
            executor = pool
            start()
        }
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // ── test controls ────────────────────────────────────────────────────────

    fun expireAccessTokens() = synchronized(lock) { accessTokens.values.forEach { it.expiresAt = Instant.EPOCH } }
    fun revokeRefreshTokens() = synchronized(lock) { refreshTokens.clear() }
    fun lastResetCode(email: String): String? = synchronized(lock) { byEmail(email)?.lastResetSent }
    fun lastVerifyCode(email: String): String? = synchronized(lock) { byEmail(email)?.lastVerifySent }
    fun setFxRate(from: String, to: String, rate: Double) =
        synchronized(lock) { fxRates["${from.uppercase()}>${to.uppercase()}"] = rate }

    fun setRelease(versionCode: Int, versionName: String, apk: ByteArray, notes: String = "") = synchronized(lock) {
        latest = Release(versionCode, versionName, apk, notes).also { releases[versionCode] = it }
    }

    fun openWebLogin(): Pair<String, String> = synchronized(lock) {
        val id = UUID.randomUUID().toString()
        val code = sixDigits()
        webLogins[id] = WebLogin(code)
        id to code
    }

    fun isWebLoginApproved(loginId: String): Boolean = synchronized(lock) { webLogins[loginId]?.approved == true }

    fun setGroup(email: String, name: String, logoPng: ByteArray?) = synchronized(lock) {
        val a = byEmail(email) ?: error("No account for $email")
        a.groupName = name
        a.groupLogo = logoPng
    }

    fun setCredits(email: String, credits: Int) = synchronized(lock) {
        (byEmail(email) ?: error("No account for $email")).credits = credits
    }

    // ── routing ──────────────────────────────────────────────────────────────

    private val routes: List<Route> = listOf(
        route("POST", "/api/client/auth/signup", false, ::signup),
        route("POST", "/api/client/auth/login", false, ::login),
        route("POST", "/api/client/auth/refresh", false, ::refresh),
        route("POST", "/api/client/auth/logout", false, ::logout),
        route("POST", "/api/client/auth/forgot-password", false, ::forgotPassword),
        route("POST", "/api/client/auth/reset-password", false, ::resetPassword),
        route("POST", "/api/client/auth/social", false, ::social),
        route("POST", "/api/client/auth/apple/callback", false, ::appleCallback),
        route("GET", "/api/client/auth/apple/callback", false, ::appleCallback),
        route("POST", "/api/client/auth/send-verification", true, ::sendVerification),
        route("POST", "/api/client/auth/verify-email", true, ::verifyEmail),
        route("GET", "/api/client/me", true) { jsonRes(meJson(it.acc)) },
        route("PATCH", "/api/client/me", true, ::patchMe),
        route("GET", "/api/client/me/group-logo", true, ::groupLogo),
        route("POST", "/api/client/location-consent", true) {
            it.acc.locationConsent = it.json().b("granted") ?: throw HttpError(422, "Field 'granted' is required")
            okEmpty()
        },
        route("POST", "/api/client/web-login/approve", true, ::approveWebLogin),
        route("GET", "/api/client/documents", true) { listDocs(it) },
        route("POST", "/api/client/documents", true) { uploadDoc(it) },
        route("GET", "/api/client/documents/facets", true) { facets(it) },
        route("GET", "/api/client/documents/dashboard", true) { dashboard(it) },
        route("GET", "/api/client/documents/([^/]+)", true) { jsonRes(docJson(ownDoc(it))) },
        route("DELETE", "/api/client/documents/([^/]+)", true) { docs.remove(ownDoc(it).id); okEmpty() },
        route("GET", "/api/client/documents/([^/]+)/file", true) { ownDoc(it).let { d -> Res(200, d.file, d.contentType) } },
        route("GET", "/api/client/documents/([^/]+)/duplicates", true) { duplicates(it) },
        route("POST", "/api/client/documents/([^/]+)/approve", true) { approve(it) },
        route("POST", "/api/client/documents/([^/]+)/unapprove", true) { unapprove(it) },
        route("POST", "/api/client/documents/([^/]+)/reject", true) { reject(it) },
        route("POST", "/api/client/documents/([^/]+)/reparse", true) { reparse(it) },
        route("PATCH", "/api/client/documents/([^/]+)/line-items", true) { patchLineItems(it) },
        route("PATCH", "/api/client/documents/([^/]+)/note", true) { patchNote(it) },
        route("POST", "/api/client/documents/([^/]+)/report", true) { report(it) },
        route("GET", "/api/client/exports/(excel|pdf|zip)", true) { export(it) },
        route("GET", "/api/client/backup", true) { backup(it) },
        route("POST", "/api/client/restore", true) { restore(it) },
        route("GET", "/latest.json", false) { latestJson() },
        route("GET", "/downloads/fenvino-(\\d+)\\.apk", false) { req ->
            val r = releases[req.groups[0].toInt()] ?: throw HttpError(404, "Not found")
            Res(200, r.apk, "application/vnd.android.package-archive")
        },
    )

    private fun route(method: String, path: String, auth: Boolean, h: (Req) -> Res) = Route(method, Regex(path), auth, h)

    private fun handle(ex: HttpExchange) {
        requests.incrementAndGet()
        val start = System.nanoTime()
        val res = try {
            val body = ex.requestBody.readAllBytes()
            val path = ex.requestURI.rawPath
            val matches = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
            val hit = matches.firstOrNull { it.first.method == ex.requestMethod }
                ?: throw HttpError(if (matches.isEmpty()) 404 else 405, if (matches.isEmpty()) "Not found" else "Method not allowed")
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.first() }
            val req = Req(ex.requestMethod, hit.second.groupValues.drop(1), parseQuery(ex.requestURI.rawQuery), headers, body, start)
            synchronized(lock) {
                if (hit.first.auth) req.account = authenticate(headers["authorization"])
                hit.first.handler(req)
            }
        } catch (e: HttpError) {
            errorRes(e.status, e.message)
        } catch (e: Exception) {
            errorRes(500, "Stub error: $e")
        }
        try {
            res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.set("Content-Type", res.type)
            if (res.body.isEmpty()) ex.sendResponseHeaders(res.status, -1)
            else { ex.sendResponseHeaders(res.status, res.body.size.toLong()); ex.responseBody.write(res.body) }
        } finally {
            ex.close()
        }
    }

    // ── auth ─────────────────────────────────────────────────────────────────

    internal fun byEmail(email: String): Account? = accounts.values.firstOrNull { it.email == email.trim().lowercase() }

    private fun authenticate(header: String?): Account {
        val token = header?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
        val t = token?.let { accessTokens[it] } ?: throw HttpError(401, "Not authenticated")
        if (!Instant.now().isBefore(t.expiresAt)) throw HttpError(401, "Token expired")
        return accounts[t.accountId] ?: throw HttpError(401, "Not authenticated")
    }

    private fun randomToken() = ByteArray(32).also(random::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun sixDigits() = "%06d".format(random.nextInt(1_000_000))

    private fun issueTokens(a: Account, sessionId: String = UUID.randomUUID().toString()): Res {
        val expires = Instant.now().plusSeconds(accessTtlSeconds).truncatedTo(ChronoUnit.SECONDS)
        val access = randomToken()
        val refresh = randomToken()
        accessTokens[access] = AccessToken(sessionId, a.id, expires)
        refreshTokens[refresh] = AccessToken(sessionId, a.id, Instant.MAX)
        return jsonRes(buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("token_type", "bearer")
            put("expires_at", OffsetDateTime.ofInstant(expires, ZoneOffset.UTC).toString())
        })
    }

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

    private fun setPassword(a: Account, password: String) {
        if (password.length < 8) throw HttpError(422, "Password must be at least 8 characters")
        a.salt = ByteArray(16).also(random::nextBytes)
        a.pwHash = hash(password, a.salt!!)
    }

    private fun newAccount(email: String, name: String?, region: String?, locale: String?): Account {
        val e = email.trim().lowercase()
        if (!Regex("[^@\\s]+@[^@\\s]+").matches(e)) throw HttpError(422, "Invalid email address")
        return Account(UUID.randomUUID().toString(), e).apply {
            this.name = name?.takeIf { it.isNotBlank() }
            region?.takeIf { it.isNotBlank() }?.let { this.region = it.lowercase() }
            locale?.takeIf { it.isNotBlank() }?.let { this.locale = it }
        }
    }

    private fun signup(req: Req): Res {
        val b = req.json()
        val email = b.required("email")
        if (byEmail(email) != null) throw HttpError(422, "Email already registered")
        val a = newAccount(email, b.s("name"), b.s("region"), b.s("locale"))
        setPassword(a, b.s("password").orEmpty())
        accounts[a.id] = a
        return issueTokens(a)
    }

    private fun login(req: Req): Res {
        val b = req.json()
        val a = byEmail(b.s("email").orEmpty())
        val ok = a?.pwHash != null && hash(b.s("password").orEmpty(), a.salt!!).contentEquals(a.pwHash)
        if (!ok) throw HttpError(401, "Invalid email or password")
        return issueTokens(a!!)
    }

    private fun refresh(req: Req): Res {
        val old = refreshTokens.remove(req.json().s("refresh_token").orEmpty())
            ?: throw HttpError(401, "Invalid refresh token")
        val a = accounts[old.accountId] ?: throw HttpError(401, "Invalid refresh token")
        return issueTokens(a, old.sessionId)
    }

    private fun logout(req: Req): Res {
        val token = req.headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val session = token?.let { accessTokens[it] }?.sessionId ?: return okEmpty()
        accessTokens.values.removeIf { it.sessionId == session }
        refreshTokens.values.removeIf { it.sessionId == session }
        return okEmpty()
    }

    private fun forgotPassword(req: Req): Res {
        byEmail(req.json().s("email").orEmpty())?.let { a -> sixDigits().also { a.resetCode = it; a.lastResetSent = it } }
        return okEmpty()
    }

    private fun resetPassword(req: Req): Res {
        val b = req.json()
        val a = byEmail(b.s("email").orEmpty())
        // Here a reset code has no time limit: it fails only once it has been used (it is cleared
        // below) or after a newer forgot-password call has replaced it.
        if (a?.resetCode == null || a.resetCode != b.s("code")?.trim()) throw HttpError(422, "Invalid or expired code")
        setPassword(a, b.s("new_password").orEmpty())
        a.resetCode = null
        return okEmpty()
    }

    private fun sendVerification(req: Req): Res {
        sixDigits().also { req.acc.verifyCode = it; req.acc.lastVerifySent = it }
        return okEmpty()
    }

    private fun verifyEmail(req: Req): Res {
        val a = req.acc
        if (a.verifyCode == null || a.verifyCode != req.json().s("code")?.trim()) throw HttpError(422, "Invalid code")
        a.emailVerified = true
        a.verifyCode = null
        return okEmpty()
    }

    /** Sign-in services are not rebuilt: the identity token's claims are read without checking its signature. */
    private fun social(req: Req): Res {
        val b = req.json()
        val claims = runCatching {
            val payload = b.required("identity_token").split('.')[1]
            Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload.trimEnd('=')))) as JsonObject
        }.getOrElse { throw HttpError(422, "Invalid identity token") }
        val email = claims.s("email")?.takeIf { it.isNotBlank() } ?: throw HttpError(422, "Identity token has no email")
        val a = byEmail(email) ?: newAccount(email, b.s("name") ?: claims.s("name"), b.s("region"), null).also {
            it.emailVerified = claims.s("email_verified") == "true"
            accounts[it.id] = it
        }
        return issueTokens(a)
    }

    /** Apple's form_post lands here; hand its fields to the app's deep link fenvino://apple-auth. */
    private fun appleCallback(req: Req): Res {
        val form = req.query + parseQuery(String(req.body, Charsets.UTF_8).takeIf { '=' in it })
        val q = listOf("id_token", "state", "user", "error").mapNotNull { k ->
            form[k]?.let { "$k=" + URLEncoder.encode(it, "UTF-8") }
        }.joinToString("&")
        return Res(302, ByteArray(0), "text/plain", mapOf("Location" to "fenvino://apple-auth?$q"))
    }

    // ── account ──────────────────────────────────────────────────────────────

    private fun meJson(a: Account) = buildJsonObject {
        put("account_id", a.id); put("email", a.email); put("name", a.name); put("locale", a.locale)
        put("email_verified", a.emailVerified); put("plan_tier", a.planTier); put("region", a.region)
        put("base_currency", a.baseCurrency); put("country", a.country); put("ai_default", a.aiDefault)
        put("credits", a.credits); put("location_consent", a.locationConsent)
        put("share_for_analysis", a.shareForAnalysis); put("byo_active", false)
        put("group_name", a.groupName); put("group_logo", a.groupLogo != null)
    }

    private fun patchMe(req: Req): Res {
        val a = req.acc
        val b = req.json()
        b.s("base_currency")?.let {
            if (!Regex("[A-Za-z]{3}").matches(it)) throw HttpError(422, "Invalid currency")
            a.baseCurrency = it.uppercase()
        }
        if ("country" in b) a.country = b.s("country")?.trim()?.uppercase()?.takeIf { it.isNotEmpty() }
        b.b("ai_default")?.let { a.aiDefault = it }
        b.b("share_for_analysis")?.let { a.shareForAnalysis = it }
        return jsonRes(meJson(a))
    }

    private fun groupLogo(req: Req): Res =
        Res(200, req.acc.groupLogo ?: throw HttpError(404, "No group logo"), "image/png")

    private fun approveWebLogin(req: Req): Res {
        val b = req.json()
        val login = b.s("login_id")?.let { webLogins[it] }?.takeIf { !it.approved } ?: throw HttpError(404, "Login request not found")
        if (login.code != b.s("code")?.trim()) throw HttpError(422, "Invalid code")
        login.approved = true
        return okEmpty()
    }

    private fun latestJson(): Res {
        val r = latest ?: throw HttpError(404, "No release")
        return jsonRes(buildJsonObject {
            put("version_code", r.code); put("version_name", r.name)
            put("url", "/downloads/fenvino-${r.code}.apk"); put("notes", r.notes)
        })
    }
}
