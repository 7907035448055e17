package com.bellezo.vpn.prototype.api

/** Device-limit error with optional max and remaining device counts. */
class DeviceLimitError(
    message: String,
    val max: Int? = null,
    val remaining: Int? = null,
) : Exception(message) {
    /**
     * Lists only the counts; the message is left out.
     */
    override fun toString(): String = "DeviceLimitError(max=$max, remaining=$remaining)"
}
