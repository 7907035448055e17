/*
 * Holds the app's single shared session and screen state and drives all account work on one daemon
 * background thread. Login, the one-time startup restore, home-page loading, device counts and
 * device-config lookup run on that thread, and each of them ends by calling changed() so
 * registered listeners can re-read the volatile fields. Token-bearing requests go through an
 * AuthRecovery chosen per call: the one built by installSessionPersistence, or a memory-only
 * fallback before that. Home results carry a session generation captured before the request, so a
 * late answer from an older session is dropped.
 */
package com.bellezo.vpn.prototype.ui

import android.content.Context
import com.bellezo.vpn.prototype.api.ApiError
import com.bellezo.vpn.prototype.api.AuthRecovery
import com.bellezo.vpn.prototype.api.BellezoApiClient
import com.bellezo.vpn.prototype.api.HomePage
import com.bellezo.vpn.prototype.api.SessionPersistence
import com.bellezo.vpn.prototype.api.SessionRefresh
import com.bellezo.vpn.prototype.api.secure.AeadFileStorage
import com.bellezo.vpn.prototype.api.secure.AndroidKeystoreKeyProvider
import com.bellezo.vpn.prototype.api.secure.PersistLog
import com.bellezo.vpn.prototype.core.SubscriptionSummary
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 单进程内的唯一数据源 + **跨 Activity 的会话持有者**。
 *
 * 会话真相在 `client.session`，身份请求统一经 [AuthRecovery.run] 执行。
 *
 * 持久化：[installSessionPersistence] 装上 [SessionPersistence] 后，登录成功会保存凭据、
 * 登出会擦除凭据；进程重启时异步恢复会话。
 * 未 [installSessionPersistence] 前退化为纯内存。
 */
object AppState {

    /** The JVM property `bellezo.api.baseUrl` points the client at another server. */
    val client: BellezoApiClient =
        BellezoApiClient(System.getProperty("bellezo.api.baseUrl") ?: BellezoApiClient.DEFAULT_BASE_URL)

    /** 恢复 / 登录 / 主页加载走单线程后台池（不阻主线程）。 */
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "bellezo-io").apply { isDaemon = true }
    }

    // ---- 数据 ----
    @Volatile var subscriptions: List<SubscriptionSummary> = emptyList(); private set
    /**
     * May name an id that is not in subscriptions, because select() does not check it; selected()
     * then returns null.
     */
    @Volatile var selectedId: String? = null; private set
    @Volatile var linesState: LinesState = LinesState.NOT_LOGGED_IN; private set
    @Volatile var linesError: String? = null; private set

    data class DeviceSlot(
        val loaded: Boolean = false,
        val used: Int? = null,
        val max: Int? = null,
        val remaining: Int? = null,
        val error: String? = null,
    )
    @Volatile var devices: DeviceSlot = DeviceSlot(); private set

    /** 上一次用户可见错误（人话）。 */
    @Volatile var lastError: String? = null; private set

    /** 跨页一次性传递的引擎配置 JSON，登出时清空。 */
    @Volatile var pendingEngineJson: String? = null

    /** 注册本机设备时使用的设备名。 */
    private const val DEVICE_NAME = "Android-test"

    // ---- 持久化装置 ----
    @Volatile private var persistence: SessionPersistence? = null
    /**
     * Set together with persistence by installSessionPersistence; while they are null,
     * authRecovery() uses the memory-only fallbacks.
     */
    @Volatile private var recovery: AuthRecovery? = null
    @Volatile private var refresher: SessionRefresh? = null
    private const val SESSION_FILE_NAME = "session.v1.bin"

    /** 纯内存兜底装置：不读盘，仅供未 [installSessionPersistence] 时使用。 */
    private val memoryOnlyPersistence: SessionPersistence by lazy {
        SessionPersistence(client.session, client.cookieJar, null)
    }
    private val memoryOnlyRefresher: SessionRefresh by lazy {
        // Lazy, so these fallbacks are only built if a call needs them before persistence is
        // installed.
        SessionRefresh(client, memoryOnlyPersistence, 2)
    }

    /**
     * 安装会话持久化 + 接好恢复编排，并**立即调度**一次性的会话恢复（异步，不阻主线程）。
     * 幂等：重复调用只保留首次。
     */
    fun installSessionPersistence(context: Context) {
        // A repeat call returns here, so the first context's storage, refresher and recovery stay
        // in place.
        if (persistence != null) return
        val app = context.applicationContext
        val storage = AeadFileStorage(
            file = File(app.noBackupFilesDir, SESSION_FILE_NAME),
            keys = AndroidKeystoreKeyProvider(),
        )
        // The file lives in the app's no-backup directory, which Android leaves out of automatic
        // backup.
        val p = SessionPersistence(client.session, client.cookieJar, storage)
        persistence = p
        val r = SessionRefresh(client, p, 2)
        refresher = r
        recovery = AuthRecovery(client, p, r)
        PersistLog.ok(PersistLog.INSTALL)
        scheduleRestore()
    }

    /** 身份请求统一经此（未装持久化时退化为纯内存恢复）。 */
    private fun authRecovery(): AuthRecovery =
        recovery ?: AuthRecovery(client, memoryOnlyPersistence, memoryOnlyRefresher)

    /**
     * 启动恢复（**至多一次**，异步）：把会话读回内存 → 续期 → [loadHomeBlocking] 拉一次主页。
     * 恢复失败（含异常）时仅通知监听者。
     */
    private fun scheduleRestore() {
        // The flag is consumed even when persistence is null below, so a second call never queues
        // another restore.
        if (!restoreScheduled.compareAndSet(false, true)) return
        val p = persistence ?: return
        io.execute {
            // An exception during restore counts the same as a false result, so listeners are told
            // once and nothing else runs.
            val restored = runCatching { p.restoreIntoMemory() }.getOrDefault(false)
            if (!restored) {
                changed(); return@execute
            }
            // Listeners are notified after each stage, so the UI can show the restored session
            // before the refresh and home load finish.
            changed()
            refresher?.refresh()
            changed()
            loadHomeBlocking()
            changed()
        }
    }

    private val restoreScheduled = AtomicBoolean(false)

    /** 是否已装持久化（供 UI / 测试判断）。 */
    fun persistenceInstalled(): Boolean = persistence != null

    // ---- 状态变更监听（监听者抛出的异常被忽略）----
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Lambdas compare by identity, so a caller must pass the same instance to removeListener that
     * it added here.
     */
    fun addListener(l: () -> Unit) { if (!listeners.contains(l)) listeners += l }
    fun removeListener(l: () -> Unit) { listeners -= l }
    /**
     * Listeners run on the thread that changed the state, which is often the io thread, and a
     * listener that throws does not stop the rest.
     */
    private fun changed() { listeners.forEach { runCatching { it() } } }

    // ---- 会话视图 ----
    val loggedIn: Boolean get() = client.session.isLoggedIn
    fun email(): String? = client.session.email()

    /**
     * Linear scan of the current list; returns null if the stored id has vanished from it.
     */
    fun selected(): SubscriptionSummary? = selectedId?.let { id -> subscriptions.firstOrNull { it.id == id } }

    fun select(id: String) {
        selectedId = id
        changed()
    }

    /** 把异常转为用户可见文案（不含敏感字段）。 */
    fun humanize(t: Throwable?): String = when (t) {
        null -> ""
        is AuthRecovery.CredentialsKeptException -> AuthRecovery.TRANSIENT_MESSAGE
        is AuthRecovery.SessionUnavailableException -> AuthRecovery.EXPIRED_MESSAGE
        is ApiError -> t.userMessage()
        else -> "操作失败，请稍后重试。"
    }

    // ---- 行为（全部异步回调）----

    /**
     * 登录并保存凭据，成功后加载主页。
     * 回调在 **io 线程** 调用，UI 自行回主线程刷新。
     */
    fun login(email: String, password: String, done: (Throwable?) -> Unit) {
        io.execute {
            val err = try {
                val dto = client.login(email, password)
                // The session is updated before save(), so what gets saved holds the new token;
                // with no persistence installed the login lives only in memory.
                client.session.onLogin(email, dto.accessToken)
                persistence?.save()
                lastError = null
                loadHomeBlocking()
                null
            } catch (t: Throwable) {
                // recordSessionFailure may mark a network failure on the session as well as
                // setting lastError.
                recordSessionFailure(t)
                lastError = humanize(t); t
            }
            changed(); done(err)
        }
    }

    /**
     * 加载主页。内部为 io 阻塞语义，外部用 [refreshHome] 异步触发。
     */
    fun refreshHome(done: (Throwable?) -> Unit = {}) {
        // When logged out, state is reset and done runs at once on the caller's thread, not on io.
        if (!loggedIn) {
            linesState = LinesState.NOT_LOGGED_IN
            changed(); done(null); return
        }
        // LOADING is published on the caller's thread before the work is queued, so the UI can
        // show progress right away.
        linesState = LinesState.LOADING
        changed()
        io.execute {
            loadHomeBlocking()
            changed(); done(null)
        }
    }

    /**
     * 按当前选定线路刷新设备占用；未选线路时重置为空。
     */
    fun refreshDevices(done: (Throwable?) -> Unit = {}) {
        // With no valid selection, devices is reset and done runs synchronously on the caller's
        // thread.
        val sel = selected() ?: run { devices = DeviceSlot(); changed(); done(null); return }
        io.execute {
            devices = fetchDevices(sel.id)
            changed(); done(null)
        }
    }

    /**
     * 取当前选定线路下本机设备的配置 URI；未选线路时直接回调失败。
     */
    fun withLineUri(done: (Result<String>) -> Unit) {
        val sel = selected()
        // This failure is reported on the caller's thread, while every later result comes from the
        // io thread.
        if (sel == null) {
            done(Result.failure(IllegalStateException("尚未选择线路"))); return
        }
        io.execute {
            val result: Result<String> = try {
                Result.success(authRecovery().run { tok -> deviceUri(tok, sel.id) })
            } catch (t: Throwable) {
                recordSessionFailure(t)
                lastError = humanize(t); changed(); Result.failure(t)
            }
            done(result)
        }
    }

    /**
     * 设备 id 取法：先找已有 ACTIVE 设备；若无则注册，从注册响应的 `id` 取；
     * 仍缺失则再列一次取任一有 id 的设备。无 id 抛异常。
     */
    private fun deviceUri(tok: String, subscriptionId: String): String {
        val list = client.listDevices(tok, subscriptionId)
        // Status is matched without regard to case, so "active" also counts; devices with a null
        // id are skipped.
        var deviceId: String? = list.items.firstOrNull {
            it.id != null && it.status.equals("ACTIVE", ignoreCase = true)
        }?.id
        if (deviceId == null) {
            val reg = client.registerDevice(tok, subscriptionId, DEVICE_NAME)
            // If the registration response is not a Map or has no "id", deviceId stays null and
            // the list is fetched again; a numeric id such as 42 becomes "42".
            deviceId = (reg as? Map<*, *>)?.get("id")?.toString()
        }
        if (deviceId == null) {
            val list2 = client.listDevices(tok, subscriptionId)
            deviceId = list2.items.firstOrNull { it.id != null }?.id
        }
        // isNullOrEmpty also rejects an empty-string id, which the earlier null checks let
        // through.
        if (deviceId.isNullOrEmpty()) throw IllegalStateException(ERR_NO_DEVICE_ID)
        return client.getDeviceConfig(tok, subscriptionId, deviceId).uri
    }

    /**
     * 登出：有持久化则擦除凭据，无则调用 `client.logout()`；随后清空内存状态。
     */
    fun logout() {
        // client.logout() runs when no persistence is installed, and also if wipe() returns null.
        persistence?.wipe() ?: client.logout()
        subscriptions = emptyList()
        selectedId = null
        linesState = LinesState.NOT_LOGGED_IN
        linesError = null
        lastError = null
        devices = DeviceSlot()
        pendingEngineJson = null
        changed()
    }

    // ---- 内部 ----

    private fun loadHomeBlocking() {
        // With no token and no cookies, no request is made and the list is reset to logged out.
        if (client.session.accessToken() == null && client.cookieJar.isEmpty()) {
            linesState = LinesState.NOT_LOGGED_IN
            subscriptions = emptyList()
            selectedId = null
            return
        }
        // Captured before the network call; if a new login or a logout changes the generation
        // meanwhile, applyHomePage drops the answer.
        val generation = client.session.generation()
        try {
            applyHomePage(authRecovery().run { tok -> client.home(tok) }, generation)
        } catch (t: Throwable) {
            recordSessionFailure(t)
            linesError = humanize(t)
            linesState = LinesState.ERROR
            subscriptions = emptyList()
            selectedId = null
        }
    }

    /**
     * 应用主页结果；若期间会话代数已变（如重新登录 / 登出）则丢弃并返回 false。
     */
    internal fun applyHomePage(page: HomePage, sessionEpoch: Long): Boolean {
        // Example: if generation 5 was captured but the session now reports 6, the page is ignored
        // and false is returned.
        if (client.session.generation() != sessionEpoch) return false
        subscriptions = page.items
        linesError = null
        linesState = if (page.items.isEmpty()) LinesState.EMPTY else LinesState.LOADED
        // 自动选中：未选时选首个；已选但新列表无该 id 时清空选中。
        val current = selectedId
        // Example: nothing selected and items [a, b] gives a; b selected and new items [a, c]
        // gives null; b selected and items [b] keeps b.
        selectedId = if (current == null) page.items.firstOrNull()?.id
        else if (page.items.any { it.id == current }) current
        else null
        return true
    }

    private fun fetchDevices(subscriptionId: String): DeviceSlot = try {
        val dev = authRecovery().run { tok -> client.listDevices(tok, subscriptionId) }
        // total≤0 归一为 null。
        val total = dev.total.takeIf { it > 0 }
        DeviceSlot(
            loaded = true,
            used = total,
            max = dev.maxDevices,
            remaining = dev.devicesRemaining,
        )
    } catch (t: Throwable) {
        // A failure still sets loaded = true, so the UI shows the error text rather than a pending
        // state.
        recordSessionFailure(t)
        DeviceSlot(loaded = true, error = humanize(t))
    }

    /**
     * 记录错误文案；凭据保留的失败或网络 / 超时类 [ApiError] 通知会话发生网络失败。
     */
    private fun recordSessionFailure(t: Throwable) {
        lastError = humanize(t)
        when {
            // A failure where credentials were kept, or a network or timeout ApiError, marks a
            // network failure; any other error only sets lastError.
            t is AuthRecovery.CredentialsKeptException ->
                client.session.onNetworkFailure()
            t is AuthRecovery.SessionUnavailableException -> {
                // 会话已失效：不标记网络失败。
            }
            t is ApiError &&
                (t.kind == ApiError.Kind.NETWORK || t.kind == ApiError.Kind.TIMEOUT) ->
                client.session.onNetworkFailure()
            else -> Unit
        }
    }

    enum class LinesState { NOT_LOGGED_IN, LOADING, LOADED, EMPTY, ERROR }

    const val ERR_NO_DEVICE_ID = "无法确定本机设备 id（接口响应形状未经真实服务确认）"
}
