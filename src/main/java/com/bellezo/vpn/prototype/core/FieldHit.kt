package com.bellezo.vpn.prototype.core

/** One observed field, with the time it was seen. */
data class FieldHit(val field: String, val atMillis: Long)
