package com.bellezo.vpn.prototype.api

/** 网络请求失败（未得到服务端响应）。 */
class HttpNetworkException(cause: Throwable) : Exception("网络请求失败", cause)
