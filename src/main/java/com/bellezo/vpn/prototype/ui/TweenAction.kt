package com.bellezo.vpn.prototype.ui

/** What the scheduler does with a target. */
enum class TweenAction { SNAP, IGNORE, START }
