package com.bellezo.vpn.prototype.api

/** Seam run by [SessionRefresh] just before it commits a refresh; [NONE] does nothing. */
fun interface RefreshCommitGate {
    fun atCommitPoint()

    companion object {
        val NONE = RefreshCommitGate { }
    }
}
