package com.bellezo.vpn.prototype.api

/**
 * HTTP 传输接缝：默认实现为 [UrlConnectionTransport]，测试可替换为 fake。
 * 超时抛 [HttpTimeoutException]，其余网络失败抛 [HttpNetworkException]。
 */
fun interface HttpTransport {
    /**
     * Checked-exception declaration for Java callers. request catches the timeout type separately
     * from all other failures.
     */
    @Throws(HttpNetworkException::class, HttpTimeoutException::class)
    fun execute(method: String, url: String, headers: Map<String, String>, body: String?): HttpResult
}
