package com.bellezo.vpn.prototype.api

/** A transport that answers from a queue and records each request's url and headers. */
class FakeTransport : HttpTransport {
    val calls = mutableListOf<Pair<String, Map<String, String>>>()
    val replies = ArrayDeque<() -> HttpResult>()

    fun reply(status: Int, body: String = "", vararg headers: Pair<String, String>) = apply {
        replies += { HttpResult(status, body, headers.toList()) }
    }

    fun fail(e: Exception) = apply { replies += { throw e } }

    override fun execute(method: String, url: String, headers: Map<String, String>, body: String?): HttpResult {
        synchronized(calls) { calls += url to headers }
        return replies.removeFirst()()
    }
}
