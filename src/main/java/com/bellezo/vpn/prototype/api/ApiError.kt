package com.bellezo.vpn.prototype.api

/**
 * A typed API failure: HTTP status, request path, optional response body and failure [Kind].
 *
 * [userMessage] stays a short Chinese line for the user; [toString] carries only kind, status
 * and path. Deliberately NOT a data class — a data class's auto-generated toString would expose
 * the raw `body`/`message`.
 */
class ApiError(
    message: String,
    /** HTTP status; null for a failure without an HTTP response. */
    val status: Int? = null,
    val path: String,
    val body: String? = null,
    val kind: Kind = Kind.HTTP,
) : Exception(message) {
    /**
     * NETWORK and TIMEOUT get the same user text, and REFUSED never reaches the server, so only
     * HTTP consults [status].
     */
    enum class Kind { HTTP, NETWORK, TIMEOUT, PARSE, REFUSED }

    /** Short, non-revealing message suitable for showing to the user. */
    fun userMessage(): String =
        when (kind) {
            Kind.NETWORK, Kind.TIMEOUT -> "无法连接到服务器，请检查网络后重试。"
            Kind.REFUSED -> "请求被客户端安全策略拒绝。"
            Kind.PARSE -> "服务器返回的内容无法识别，请稍后重试。"
            // Under HTTP a null status falls through to the generic line and shows as "HTTP ?".
            Kind.HTTP ->
                when (status) {
                    401 -> "登录已失效，请重新登录。"
                    403 -> "服务器拒绝了这次请求（HTTP 403），请稍后重试。"
                    404 -> "服务器上找不到该资源。"
                    429 -> "请求过于频繁，请稍后再试。"
                    else -> "服务器暂时无法处理（HTTP ${status ?: "?"}），请稍后重试。"
                }
        }

    /**
     * Structured diagnostics for logs. Never includes the raw [Exception.message] nor the
     * response body — only kind, status and path.
     */
    override fun toString(): String = "ApiError(kind=$kind, status=$status, path=$path)"

    /**
     * Neither factory sets a status or a body, so [toString] for these shows status=null.
     */
    companion object {
        /** A request refused by the client's own security policy; no status and no body. */
        fun refused(message: String, path: String): ApiError =
            ApiError(message, status = null, path = path, kind = Kind.REFUSED)

        /** Builds the error for a transport failure, or a timeout when [timeout] is set. */
        fun network(
            path: String,
            timeout: Boolean,
        ): ApiError =
            ApiError(
                message = if (timeout) "请求超时：$path" else "网络错误：无法连接到服务器（$path）",
                path = path,
                kind = if (timeout) Kind.TIMEOUT else Kind.NETWORK,
            )
    }
}
