package com.bellezo.vpn.prototype.api

/**
 * 原始 HTTP 结果。[headers] 保留**全部**响应头（含重复的 Set-Cookie）。
 */
data class HttpResult(
    val status: Int,
    val body: String,
    val headers: List<Pair<String, String>> = emptyList(),
) {
    /** 该名下全部值（大小写不敏感）。 */
    fun headerValues(name: String): List<String> =
        headers.filter { it.first.equals(name, ignoreCase = true) }.map { it.second }

    /** 首个值语义供不关心多值的调用方使用。 */
    fun header(name: String): String? = headerValues(name).firstOrNull()
}
