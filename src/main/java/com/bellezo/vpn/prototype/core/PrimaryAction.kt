package com.bellezo.vpn.prototype.core

/** The primary action the UI offers. */
enum class PrimaryAction { CONNECT, DISCONNECT, SIGN_IN, UNAVAILABLE }
