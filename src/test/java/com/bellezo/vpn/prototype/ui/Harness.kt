package com.bellezo.vpn.prototype.ui

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.AccountApiStub
import stubs.Host
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

const val EMAIL = "demo@example.com"
const val PASSWORD = "correct horse 7"

/** Test helpers: a new process's AppState against the stand-ins, and waits for async work. */
object Harness {
    /** As after process death: AppState's install and memory gone; the files on disk stay. */
    fun freshProcess(resetServer: Boolean = true): AccountApiStub {
        val api = Host.start()
        if (resetServer) api.reset()
        for (name in listOf("persistence", "recovery", "refresher")) {
            AppState::class.java.getDeclaredField(name).apply { isAccessible = true }.set(AppState, null)
        }
        (AppState::class.java.getDeclaredField("restoreScheduled").apply { isAccessible = true }
            .get(AppState) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        AppState.logout()
        return api
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun await(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            idle()
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(10)
        }
    }

    /** Runs an AppState call and waits for its callback's value. */
    fun <T> call(start: ((T) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var value: T? = null
        start { value = it; latch.countDown() }
        check(latch.await(10, TimeUnit.SECONDS)) { "no callback" }
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}
