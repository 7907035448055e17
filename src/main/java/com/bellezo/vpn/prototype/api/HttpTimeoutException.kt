package com.bellezo.vpn.prototype.api

/** 网络请求超时。 */
class HttpTimeoutException(cause: Throwable) : Exception("网络请求超时", cause)
