/*
 * STAND-IN for the account API server that BellezoApiClient talks to (the real one can't be had
 * here), plus the plain-text IPv4 echo that IpEcho asks. A small HTTP server on 127.0.0.1 that holds
 * its state for real: accounts and subscriptions come from stubs/accounts.json; access tokens,
 * refresh cookies, devices and reset requests are made and checked at run time.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class AccountApiStub(private val dataFile: File) {
    private class Grant(val email: String, val expiresAtMs: Long)
    private class Device(val id: String, val name: String, val status: String, val secret: String)
    private class Subscription(val fields: JSONObject, val maxDevices: Int, val devices: MutableList<Device>) {
        fun used() = devices.count { it.status == "ACTIVE" }
    }
    private class Account(val password: String, val subscriptions: List<Subscription>)

    /** Lifetime of the access tokens and refresh cookies handed out from now on. */
    @Volatile var accessTtlMs = ACCESS_TTL_MS
    @Volatile var refreshTtlMs = REFRESH_TTL_MS

    /** Addresses a password reset was asked for, in order (the mail this server would send). */
    val resetRequests = CopyOnWriteArrayList<String>()
    /** How many times the IPv4 echo answered. */
    val echoCount = AtomicInteger()

    private val accounts = ConcurrentHashMap<String, Account>()
    private val accessTokens = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val random = SecureRandom()
    private val nextDevice = AtomicInteger(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        reset()
        server.createContext("/") { ex ->
            try { route(ex) } catch (t: Throwable) { send(ex, 500, JSONObject().put("error", "INTERNAL")) }
        }
        server.start()
    }

    /** Forgets every token, device and reset request, and reloads the accounts from the data file. */
    fun reset() {
        accessTokens.clear(); refreshTokens.clear(); resetRequests.clear(); echoCount.set(0)
        accessTtlMs = ACCESS_TTL_MS; refreshTtlMs = REFRESH_TTL_MS
        accounts.clear()
        val data = JSONObject(dataFile.readText()).getJSONArray("accounts")
        for (i in 0 until data.length()) {
            val a = data.getJSONObject(i)
            val subs = a.getJSONArray("subscriptions").objects().map { s ->
                val devices = s.optJSONArray("devices")?.objects().orEmpty().map {
                    newDevice(it.getString("display_name"), it.getString("status"))
                }
                Subscription(s.also { it.remove("devices") }, s.getInt("max_devices"), devices.toMutableList())
            }
            accounts[a.getString("email")] = Account(a.getString("password"), subs)
        }
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        when {
            path == "/ip" -> {
                echoCount.incrementAndGet()
                sendText(ex, 200, ex.remoteAddress.address.hostAddress)
            }
            method == "POST" && path == "/api/v1/customer/auth/login" -> login(ex)
            method == "POST" && path == "/api/v1/customer/auth/refresh" -> refresh(ex)
            method == "POST" && path == "/api/v1/customer/auth/password/forgot" -> {
                JSONObject(body(ex)).optString("email").takeIf { it.isNotBlank() }?.let { resetRequests += it }
                send(ex, 204, null)
            }
            path.startsWith("/api/v1/me/") -> {
                val email = accessTokens[bearer(ex)]?.takeIf { it.expiresAtMs > now() }?.email
                    ?: return send(ex, 401, JSONObject().put("error", "UNAUTHORIZED"))
                me(ex, method, path.removePrefix("/api/v1/me/").split('/'), accounts.getValue(email))
            }
            else -> send(ex, 404, JSONObject().put("error", "NOT_FOUND"))
        }
    }

    private fun login(ex: HttpExchange) {
        val req = JSONObject(body(ex))
        val email = req.optString("email")
        val account = accounts[email]
        if (account == null || account.password != req.optString("password")) {
            return send(ex, 401, JSONObject().put("error", "INVALID_CREDENTIALS"))
        }
        val refresh = token()
        refreshTokens[refresh] = Grant(email, now() + refreshTtlMs)
        ex.responseHeaders.add("Set-Cookie", "$REFRESH_COOKIE=$refresh; Path=/api/v1/customer/auth/; HttpOnly; SameSite=Strict")
        send(ex, 200, JSONObject().put("access_token", issueAccess(email)).put("token_type", "bearer")
            .put("expires_in", accessTtlMs / 1000))
    }

    private fun refresh(ex: HttpExchange) {
        val cookie = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$REFRESH_COOKIE=") }?.substringAfter('=')
        val grant = cookie?.let { refreshTokens[it] }?.takeIf { it.expiresAtMs > now() }
            ?: return send(ex, 401, JSONObject().put("error", "INVALID_REFRESH"))
        send(ex, 200, JSONObject().put("access_token", issueAccess(grant.email)))
    }

    private fun me(ex: HttpExchange, method: String, parts: List<String>, account: Account) {
        if (method == "GET" && parts == listOf("home")) {
            val items = JSONArray(account.subscriptions.map { JSONObject(it.fields.toString()) })
            return send(ex, 200, JSONObject().put("total", items.length()).put("items", items))
        }
        val sub = account.subscriptions.firstOrNull { parts.size >= 3 && parts[0] == "subscriptions" && it.fields.getString("id") == parts[1] }
        if (sub == null || parts[2] != "devices") return send(ex, 404, JSONObject().put("error", "NOT_FOUND"))
        synchronized(sub) {
            when {
                parts.size == 3 && method == "GET" -> {
                    val used = sub.used()
                    send(ex, 200, JSONObject().put("total", used).put("max_devices", sub.maxDevices)
                        .put("devices_remaining", sub.maxDevices - used)
                        .put("items", JSONArray(sub.devices.map { deviceJson(it) })))
                }
                parts.size == 3 && method == "POST" -> {
                    if (sub.used() >= sub.maxDevices) {
                        return send(ex, 409, JSONObject().put("error", "DEVICE_LIMIT").put("max_devices", sub.maxDevices))
                    }
                    val name = JSONObject(body(ex)).optString("display_name", "device")
                    val device = newDevice(name, "ACTIVE")
                    sub.devices += device
                    send(ex, 201, deviceJson(device))
                }
                parts.size == 5 && method == "GET" && parts[4] == "config" -> {
                    val d = sub.devices.firstOrNull { it.id == parts[3] && it.status == "ACTIVE" }
                        ?: return send(ex, 404, JSONObject().put("error", "NOT_FOUND"))
                    val id = sub.fields.getString("id")
                    send(ex, 200, JSONObject().put("uri", "line://${d.secret}@$id/${d.id}?region=${sub.fields.optString("region")}"))
                }
                else -> send(ex, 404, JSONObject().put("error", "NOT_FOUND"))
            }
        }
    }

    private fun newDevice(name: String, status: String) = Device("dev-${nextDevice.getAndIncrement()}", name, status, token())

    private fun deviceJson(d: Device) = JSONObject().put("id", d.id).put("display_name", d.name).put("status", d.status)

    private fun issueAccess(email: String): String = token().also { accessTokens[it] = Grant(email, now() + accessTtlMs) }

    private fun token(): String = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun now() = System.currentTimeMillis()

    private fun bearer(ex: HttpExchange): String? =
        ex.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")

    private fun body(ex: HttpExchange): String = ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject?) {
        if (json == null) { ex.sendResponseHeaders(status, -1); ex.close(); return }
        ex.responseHeaders.set("Content-Type", "application/json")
        sendText(ex, status, json.toString())
    }

    private fun sendText(ex: HttpExchange, status: Int, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    companion object {
        const val REFRESH_COOKIE = "refresh_token"
        const val ACCESS_TTL_MS = 15 * 60_000L
        const val REFRESH_TTL_MS = 30 * 86_400_000L
    }
}
