/*
 * Calls a whitelist of customer API paths through a replaceable HttpTransport and turns JSON
 * responses into typed pages or ApiError. Every endpoint method goes through request. It checks
 * the path, builds the Accept, Origin, Cookie and Authorization headers, and notes the cookie jar
 * epoch. It then executes the call, feeds each Set-Cookie back to the jar, and maps the status and
 * body to a value or an error. Passwords, tokens and config URIs are registered with LogRedaction
 * before they can appear in scrubbed error bodies. login records the token in session, and logout
 * clears session and cookies locally.
 */
package com.bellezo.vpn.prototype.api

import com.bellezo.vpn.prototype.core.Health
import com.bellezo.vpn.prototype.core.SubscriptionSummary

/**
 * 面向客户端 API 的 HTTP 客户端。
 *
 * 只访问白名单内的客户端端点（[ALLOWED_PREFIXES]），拒绝运营面（[FORBIDDEN_PREFIXES]）。
 * refresh 凭据以 cookie 形式由 [cookieJar] 保存，并在后续请求中经 Cookie 请求头带上。
 */
class BellezoApiClient(
    baseUrl: String = DEFAULT_BASE_URL,
    // 可替换的传输层：默认 UrlConnectionTransport。测试用 fake。
    private val transport: HttpTransport = UrlConnectionTransport(),
) {

    val baseUrl: String = baseUrl.trimEnd('/')
    /**
     * Derived once from the trimmed baseUrl and sent as the Origin header on every request.
     */
    val origin: String = originOf(this.baseUrl)
    val cookieJar = CookieJar()
    val session = SessionStore()

    /** 发一个 JSON 请求；返回解析后的值（空响应为 null）。4xx/5xx → ApiError（附 status/path）。body 始终脱敏后再放入错误。 */
    fun request(method: String, path: String, body: Map<String, Any?>? = null, token: String? = null): Any? {
        // Runs before any header or network work, so a refused path throws without contacting the
        // server.
        assertPathAllowed(path)
        // 注册 token：之后 LogRedaction.scrub 都会遮蔽它。
        if (token != null) LogRedaction.register(token)
        val headers = mutableMapOf<String, String>()
        headers["Accept"] = "application/json"
        headers["Origin"] = origin
        if (body != null) headers["Content-Type"] = "application/json"
        if (token != null) headers["Authorization"] = "Bearer $token"
        cookieJar.headerFor(baseUrl + path)?.let { headers["Cookie"] = it }

        // 在 execute 之前取 cookie jar 的 epoch，交给 ingestGuarded 判断。
        val epoch = cookieJar.epoch()
        // HttpTimeoutException is caught first because the general Exception clause would
        // otherwise absorb it. A transport failure throws here, before the cookie jar or the
        // status is touched.
        val result = try {
            transport.execute(
                method = method,
                url = baseUrl + path,
                headers = headers,
                body = body?.let { Json.stringify(it) },
            )
        } catch (e: HttpTimeoutException) {
            throw ApiError.network(path, timeout = true)
        } catch (e: Exception) {
            // 其余失败一律归为「网络不可达」，不误报为「鉴权过期 / 需重新登录」。
            throw ApiError.network(path, timeout = false)
        }

        // 即使 4xx 也先吸收每一个 Set-Cookie；是否采纳由 ingestGuarded 依 epoch 决定（见 CookieJar.ingestGuarded）。
        cookieJar.ingestGuarded(baseUrl + path, result.headerValues("Set-Cookie"), epoch)

        // Any status of 400 or more, including 5xx, becomes an HTTP ApiError, but only after
        // cookies have been ingested. Scrubbing runs before the 400-character cut, so redaction
        // sees secrets whole even if the cut would split them.
        if (result.status >= 400) {
            // 错误正文先脱敏再截断。
            throw ApiError(
                message = "$method $path 返回 HTTP ${result.status}",
                status = result.status,
                path = path,
                body = LogRedaction.scrub(result.body).take(BODY_SNIPPET_MAX),
                kind = ApiError.Kind.HTTP,
            )
        }
        // A blank body, whether empty or only whitespace, gives null; callers' `as? Map` casts
        // then fall back to their empty defaults.
        if (result.body.isBlank()) return null
        return try {
            // On failure the message names only the exception class, and the body is kept scrubbed
            // and truncated.
            Json.parse(result.body)
        } catch (e: Exception) {
            throw ApiError(
                message = "服务端响应无法解析（${e.javaClass.simpleName}）",
                status = result.status,
                path = path,
                body = LogRedaction.scrub(result.body).take(BODY_SNIPPET_MAX),
                kind = ApiError.Kind.PARSE,
            )
        }
    }

    /**
     * Forbidden prefixes are checked first, so they win over the allow list; "/api/v1/auth/login"
     * is refused while "/api/v1/customer/auth/login" passes.
     */
    fun assertPathAllowed(path: String) {
        if (FORBIDDEN_PREFIXES.any { path.startsWith(it) }) {
            throw ApiError.refused("拒绝访问运营面：$path", path)
        }
        if (ALLOWED_PREFIXES.none { path.startsWith(it) }) {
            throw ApiError.refused("路径不在客户端白名单内：$path", path)
        }
    }

    // ---- 鉴权 ----

    /**
     * POST /api/v1/customer/auth/login → { access_token, token_type, expires_in }。
     * refresh credential（cookie）由 [cookieJar] 持久化（经 request 的 set-cookie 处理 + Cookie 请求头）。
     */
    fun login(email: String, password: String): LoginResponse {
        // 先注册口令再发请求：后续响应若回显口令，会在日志中被遮蔽。
        LogRedaction.register(password)
        // A null or non-object response reaches the elvis and becomes a PARSE error reported with
        // status 200.
        val data = request(
            method = "POST",
            path = PATH_LOGIN,
            body = mapOf("email" to email, "password" to password),
            token = null,
        ) as? Map<*, *>
            ?: throw ApiError("登录响应无法解析：缺少 JSON 对象", 200, PATH_LOGIN, kind = ApiError.Kind.PARSE)
        // Missing token_type defaults to "bearer" and missing expires_in to 0; only an absent or
        // empty access_token is fatal.
        val access = str(data, "access_token").orEmpty()
        val tokenType = str(data, "token_type") ?: "bearer"
        val expires = intOrNull(data, "expires_in") ?: 0
        if (access.isEmpty()) {
            throw ApiError("登录响应缺少 access_token", 200, PATH_LOGIN, kind = ApiError.Kind.PARSE)
        }
        // 注册解析出的 access token。
        LogRedaction.register(access)
        // The session is updated only after a non-empty access token is confirmed.
        session.onLogin(email, access)
        return LoginResponse(accessToken = access, tokenType = tokenType, expiresIn = expires)
    }

    /**
     * POST /api/v1/customer/auth/refresh → { access_token }。
     * refresh 凭据由 [cookieJar] 注入的 Cookie 携带；取不到 token 时返回 null。
     */
    fun refresh(): String? {
        // No bearer token is sent, so the refresh credential travels only in the Cookie header
        // that request adds; a blank or non-object response yields null.
        val data = request(
            method = "POST",
            path = PATH_REFRESH,
            body = null,
            token = null,
        ) as? Map<*, *>
        val token = data?.let { str(it, "access_token") }
        // 新取得的 token 也注册进日志脱敏。
        token?.let { LogRedaction.register(it) }
        return token
    }

    /**
     * 客户端登出：清本机会话与 cookie jar，不调用服务端。
     */
    fun logout() {
        session.clear()
        cookieJar.clear()
    }

    // ---- 聚合读端（只读） ----

    /** GET /api/v1/me/home → 订阅首页（全部订阅摘要）。 */
    fun home(token: String): HomePage {
        // A non-object response gives an empty page. total prefers the server's "total" and
        // otherwise counts parsed items; for example, 3 object items with no total gives 3.
        val data = request("GET", PATH_HOME, null, token) as? Map<*, *> ?: return HomePage(0, emptyList())
        // Entries in items that are not maps are dropped silently.
        val items = (list(data, "items") ?: emptyList()).mapNotNull { it as? Map<*, *> }
        val summaries = items.map { toSummary(it) }
        return HomePage(
            intOrNull(data, "total") ?: summaries.size,
            summaries,
        )
    }

    /**
     * Missing id, region or status becomes an empty string, while the whole raw map is kept with
     * string keys via toStringAnyMap.
     */
    private fun toSummary(raw: Map<*, *>): SubscriptionSummary =
        SubscriptionSummary(
            id = str(raw, "id").orEmpty(),
            region = str(raw, "region").orEmpty(),
            status = str(raw, "status").orEmpty(),
            health = normalizeHealth(raw["connection_health"]),
            raw = toStringAnyMap(raw),
        )

    /** health 接缝：交由 Health.of 归一化。 */
    fun normalizeHealth(value: Any?): Health = Health.of(value)

    /** 依 id 选订阅；id 为 null 时取首项，未找到返回 null。 */
    fun pickSubscription(items: List<SubscriptionSummary>, id: String?): SubscriptionSummary? {
        // A non-null id that matches nothing returns null; it does not fall back to the first
        // item.
        if (items.isEmpty()) return null
        if (id == null) return items.first()
        return items.firstOrNull { it.id == id }
    }

    // ---- 设备反馈 ----

    /** GET /api/v1/me/subscriptions/{id}/devices → { total, max_devices, devices_remaining, items[] }。 */
    fun listDevices(token: String, subscriptionId: String): DeviceListPage {
        // The path built from subscriptionId still has to pass assertPathAllowed through the
        // "/api/v1/me/" prefix.
        val data = request("GET", "/api/v1/me/subscriptions/$subscriptionId/devices", null, token)
            as? Map<*, *> ?: return DeviceListPage(0, null, null, emptyList())
        val items = (list(data, "items") ?: emptyList()).mapNotNull { it as? Map<*, *> }
        // maxDevices and devicesRemaining stay null when absent, unlike total, which falls back to
        // the item count. A device's id and display name may be null, while its status becomes "".
        return DeviceListPage(
            total = intOrNull(data, "total") ?: items.size,
            maxDevices = intOrNull(data, "max_devices"),
            devicesRemaining = intOrNull(data, "devices_remaining"),
            items = items.map { raw ->
                DeviceItem(
                    id = str(raw, "id"),
                    displayName = str(raw, "display_name"),
                    status = str(raw, "status").orEmpty(),
                )
            },
        )
    }

    /**
     * POST /api/v1/me/subscriptions/{id}/devices → 原样返回服务端对新设备的响应。
     */
    fun registerDevice(token: String, subscriptionId: String, displayName: String): Any? =
        request(
            method = "POST",
            path = "/api/v1/me/subscriptions/$subscriptionId/devices",
            body = mapOf("display_name" to displayName),
            token = token,
        )

    /**
     * GET /api/v1/me/subscriptions/{sub}/devices/{dev}/config → { uri }。
     * 未返回 URI 时抛 ApiError（PARSE）；取得的 URI 注册进日志脱敏后封装为 [DeviceConfig]。
     */
    fun getDeviceConfig(token: String, subscriptionId: String, deviceId: String): DeviceConfig {
        val data = request(
            method = "GET",
            path = "/api/v1/me/subscriptions/$subscriptionId/devices/$deviceId/config",
            body = null,
            token = token,
        ) as? Map<*, *>
        // A null response, a missing uri and an empty uri all raise the same PARSE error with
        // status 200.
        val uri = data?.let { str(it, "uri") }.orEmpty()
        if (uri.isEmpty()) {
            throw ApiError(
                "服务端没有返回配置 URI",
                200,
                "/api/v1/me/subscriptions/$subscriptionId/devices/$deviceId/config",
                kind = ApiError.Kind.PARSE,
            )
        }
        // 配置 URI 也注册进日志脱敏。
        LogRedaction.register(uri)
        return DeviceConfig(uri)
    }

    /**
     * 注册失败时判断是否为设备名额已满：HTTP 409，或 body 含 DEVICE_LIMIT / device limit。
     * 是则返回带上限/剩余数的 [DeviceLimitError]；否则原样返回 [err]。
     */
    fun classifyRegisterFailure(err: ApiError, list: DeviceListPage): Exception {
        val body = err.body.orEmpty()
        // Either test alone is enough: a 409 with any body, or any status whose scrubbed
        // 400-character body snippet matches DEVICE_LIMIT or "device limit" in any case.
        val looksLikeLimit = err.status == 409 || body.contains(Regex("DEVICE_LIMIT|device limit", RegexOption.IGNORE_CASE))
        if (looksLikeLimit) {
            val total = list.total
            // Take total 5 with maxDevices and devicesRemaining both null: the message shows "5 /
            // 上限 ?" and remaining 0, while the error's max and remaining fields stay null.
            val maxD = list.maxDevices ?: "?"
            val remaining = list.devicesRemaining ?: 0
            return DeviceLimitError(
                message = "订阅的设备名额已满（已用 $total / 上限 $maxD，剩余 $remaining）。 " +
                    "请到销售站撤销一台不再使用的设备，然后重新运行。 " +
                    "本客户端不会借用或复用他人设备。",
                max = list.maxDevices,
                remaining = list.devicesRemaining,
            )
        }
        // Failures that are not limits are returned, not thrown, so the caller decides whether to
        // throw.
        return err
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://app.service.example"
        const val PATH_LOGIN = "/api/v1/customer/auth/login"
        const val PATH_REFRESH = "/api/v1/customer/auth/refresh"
        const val PATH_HOME = "/api/v1/me/home"
        /**
         * Built from DEFAULT_BASE_URL rather than the instance's baseUrl, so it does not follow a
         * custom base.
         */
        const val PURCHASE_URL = "$DEFAULT_BASE_URL/plans"
        const val PATH_PLANS = "/plans"
        private val ALLOWED_PREFIXES = listOf(
            "/api/v1/customer/auth/",
            "/api/v1/me/",
        )
        private val FORBIDDEN_PREFIXES = listOf("/api/v1/auth/")
        private const val BODY_SNIPPET_MAX = 400
    }
}

/** scheme://host[:port] of [baseUrl], for the Origin header. */
internal fun originOf(baseUrl: String): String {
    val uri = java.net.URI(baseUrl)
    return "${uri.scheme}://${uri.host}" + if (uri.port != -1) ":${uri.port}" else ""
}
