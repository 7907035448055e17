package com.bellezo.vpn.prototype.ui

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log

import com.bellezo.vpn.prototype.core.IpEcho
import com.bellezo.vpn.prototype.core.IpProbePolicy
import com.bellezo.vpn.prototype.core.TextFetch

import java.net.HttpURLConnection
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The home screen's live state: the observed egress IP.
 * The IP is probed through the VPN [Network] and held in memory only.
 */
object HomeLive {

    private const val TAG = "BellezoHome"

    /** Single-flight background executor for the HTTP probe (never the UI thread). */
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "bellezo-ip").apply { isDaemon = true }
    }

    /** At most one probe in flight, regardless of retries. */
    private val busy = AtomicBoolean(false)

    @Volatile var ip: String? = null
        private set

    @Volatile private var lastAttemptAtMs: Long? = null
    @Volatile var ipState: IpProbePolicy.State = IpProbePolicy.State.IDLE
        private set

    /** Reset the probe tracking. */
    fun reset() {
        // Does not touch busy, so a probe already in flight still writes its result into ip and
        // ipState when it finishes.
        ip = null
        ipState = IpProbePolicy.State.IDLE
        lastAttemptAtMs = null
    }

    /** Whether a probe attempt should start now. See [IpProbePolicy.shouldProbe]. */
    fun shouldProbe(tunnelUp: Boolean, nowMs: Long): Boolean =
        IpProbePolicy.shouldProbe(tunnelUp, ipState, ip != null, lastAttemptAtMs, nowMs)

    /**
     * Start one background probe through the given fetch, if none is
     * running. [onDone] fires on completion (any outcome); the caller re-reads
     * [ip]/[ipState].
     */
    fun probe(fetch: TextFetch, onDone: () -> Unit) {
        // A call made while a probe is running returns here without starting anything, and its
        // onDone never fires.
        if (!busy.compareAndSet(false, true)) return
        // State and attempt time are set before the task is queued, so shouldProbe sees PROBING
        // and the new timestamp at once.
        ipState = IpProbePolicy.State.PROBING
        lastAttemptAtMs = System.currentTimeMillis()
        io.execute {
            // Any throwable from the fetch counts as an unavailable result, so the lines below
            // always run and busy is always released.
            val result = try { IpEcho.publicIPv4(fetch) } catch (t: Throwable) { null }
            ip = result
            ipState = IpProbePolicy.stateAfterAttempt(result)
            // Released after ip and ipState are written but before onDone, so the callback sees
            // the final state and may start another probe.
            busy.set(false)
            // The log records only found or unavailable, never the address itself.
            Log.i(TAG, if (result != null) "ip probe: found" else "ip probe: unavailable")
            runCatching { onDone() }.onFailure {
                Log.w(TAG, "ip probe callback failed: ${it.javaClass.simpleName}")
            }
        }
    }

    /**
     * The first [Network] with VPN transport, or null when there is no such
     * network.
     */
    fun vpnNetwork(context: Context): Network? {
        val cm = context.applicationContext
            .getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.allNetworks.firstOrNull { n ->
            cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }

    /**
     * A [TextFetch] that opens every URL through [vpnNetwork]. Resolves the
     * network per call and yields no connection whenever the VPN network is
     * absent; never a default-network fallback.
     */
    fun vpnTextFetch(context: Context): TextFetch {
        val app = context.applicationContext
        return IpEcho.HttpTextFetch { url ->
            val n = vpnNetwork(app) ?: return@HttpTextFetch null
            try { n.openConnection(url) as? HttpURLConnection } catch (t: Throwable) {
                Log.w(TAG, "ip probe: openConnection failed: ${t.javaClass.simpleName}")
                null
            }
        }
    }
}
