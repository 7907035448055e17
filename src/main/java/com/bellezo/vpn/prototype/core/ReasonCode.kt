/*
 * Declares a closed set of six reason codes, NONE among them, as plain enum values.
 */
package com.bellezo.vpn.prototype.core

enum class ReasonCode { NONE, NOT_LOGGED_IN, NO_LINE, CONNECTING, ENGINE_MISMATCH, LAST_ERROR }
