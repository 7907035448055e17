package com.bellezo.vpn.prototype.api.secure

import android.util.Log

/**
 * Diagnostic log for the persist → reopen lifecycle.
 *
 * A swallowed exception inside [AeadFileStorage.read] turns into "no session",
 * so every stage of the key/blob handoff logs one line, all tagged [TAG], and a
 * single `adb logcat -s bellezo-session` shows which link failed:
 *
 * * `<stage> ok`
 * * `<stage> skipped`
 * * `<stage> unavailable`
 * * `<stage> failed: <Type>`
 *
 * Lines go through [PersistLog.sink], which defaults to `android.util.Log`.
 */
object PersistLog {
    /**
     * The logcat filter in the type doc depends on this exact tag.
     */
    const val TAG = "bellezo-session"

    // Stages — kept as constants so the lines stay grep-able and consistent.
    const val INSTALL = "install"
    const val SAVE = "save"
    const val RESTORE = "restore"
    const val SEAL = "seal"
    const val WRITE_TMP = "write-tmp"
    const val RENAME = "rename"
    const val MKDIR = "mkdir"
    const val READ = "read"
    const val OPEN = "open"
    const val DELETE = "delete"
    const val DROP = "drop"
    // Line suffixes.
    const val OK = "ok"
    const val SKIPPED = "skipped"
    const val UNAVAILABLE = "unavailable"
    const val FAILED = "failed"

    /** Default sink: route to logcat. Swallows failures (e.g. in unit tests). */
    val defaultSink: (String) -> Unit = { line -> runCatching { Log.i(TAG, line) } }

    /** Destination for every line. Tests may override to observe emitted lines. */
    @Volatile
    var sink: (String) -> Unit = defaultSink

    fun ok(stage: String) = emit("$stage $OK")
    fun skipped(stage: String) = emit("$stage $SKIPPED")
    fun unavailable(stage: String) = emit("$stage $UNAVAILABLE")
    fun failed(stage: String, t: Throwable?) {
        // Only the exception's class name is logged, never its message.
        val name = t?.javaClass?.name
        emit(if (name == null) "$stage $FAILED" else "$stage $FAILED: $name")
    }

    private fun emit(line: String) {
        // A throwing sink is swallowed, so logging can never fail a storage call.
        runCatching { sink(line) }
    }
}
