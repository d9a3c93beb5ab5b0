/*
 * Keeps a foreground service running while the app is in the background: it holds one persistent
 * link notification and posts or withdraws per-item notifications. onCreate must promote the
 * service to foreground first. observe then starts four coroutines on the service scope: combined
 * connection, confirmation and foreground state; incremental session updates; a one-time session
 * baseline; and the keep-alive switch, which stops the service when it turns off. Every data path
 * ends in apply, which passes the cached state to BackgroundNotify.plan and records what it acted
 * on for the next round. onDestroy removes the notification and cancels the scope.
 */
package dev.beldevio.mobile.feature.notify

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.core.AppForeground
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.SessionSummary
import dev.beldevio.mobile.domain.state.BackgroundNotify
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * 离开前台后的保活前台服务：常驻一条链路通知，只观察连接态 / 确认流 / 会话更新 /
 * 本机"后台消息"总开关，按 [BackgroundNotify] 算出的计划发或撤通知。
 * 后台离线时补拨一次（[dev.beldevio.mobile.domain.repo.RunnerGateway.reconnectFromIdentity]），
 * 总开关关掉时自停。
 */
class RemoteKeepAliveService : Service() {

    /** 本服务自己的作用域，[onDestroy] 时取消。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * onStartCommand runs on every start request to the same instance, so this flag keeps observe
     * from launching its collectors twice.
     */
    private var observing = false
    private var pending: List<Confirmation> = emptyList()
    private var sessions: List<SessionSummary> = emptyList()
    private var conn: ConnectionState = ConnectionState.Unpaired
    /**
     * Ids of the confirmations that were pending at the previous apply, passed to the next plan as
     * the prior snapshot.
     */
    private var seenApproval: Set<String> = emptySet()
    /**
     * Null until the first apply; afterwards it holds the ledger the planner returned, which is
     * passed back in on the next call.
     */
    private var finishedLedger: Set<String>? = null
    /**
     * Last text shown on the link notification, so apply reposts only when the text changes.
     */
    private var lastOngoingText: String? = null
    /** 本轮连续离线里是否已做过一次服务补拨；链路离开 Offline 即复位。 */
    private var redialDoneForOffline: Boolean = false

    override fun onCreate() {
        super.onCreate()
        Notifier.ensureChannels(this)
        // 系统要求拿到 startForegroundService 后尽快进 startForeground——先摆常驻通知，真实
        // 链路态随后填。
        promote("正在接上电脑…")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val graph = (applicationContext as BeldeVioApp).graph
        // The stop path returns START_NOT_STICKY so the system does not recreate the service. The
        // switch write and alignment run later, on the scope.
        if (intent?.action == ACTION_STOP) {
            // 前台通知里的"关闭后台消息"：先把总开关落盘为关，再让 KeepAlive 对齐服务状态。
            scope.launch {
                runCatching { graph.keepAlive.setEnabled(false) }
                    .onFailure { FrameLog.note("关掉后台待命失败：${it.javaClass.simpleName} ${it.message}") }
                // Runs even if writing the switch failed, because false is passed explicitly.
                KeepAlive.align(this@RemoteKeepAliveService, graph, false)
            }
            return START_NOT_STICKY
        }
        if (!observing) {
            observing = true
            observe(graph)
        }
        // A sticky restart delivers a null intent, and that also reaches this branch.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // 撤下常驻通知。
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // Ends all four collectors launched by observe.
        scope.cancel()
        observing = false
        super.onDestroy()
    }

    /**
     * 把连接态 / 确认流 / 会话更新 / 会话基线各自汇进同一个 [apply] 出口；总开关关掉时自停。
     */
    private fun observe(graph: AppGraph) {
        scope.launch {
            // Emits once each of the three flows has produced a value, then again whenever any of
            // them changes.
            combine(
                graph.gateway.connection,
                graph.gateway.confirmations(),
                AppForeground.state,
            ) { connection, confirmations, foreground ->
                Triple(connection, confirmations, foreground)
            }.collect { (connection, confirmations, foreground) ->
                conn = connection
                pending = confirmations
                // 后台离线时补拨一次，离开 Offline 之前不再重复。
                if (connection !is ConnectionState.Offline) redialDoneForOffline = false
                // Example: Offline in background redials and sets the flag; a second Offline
                // emission is skipped; Connected clears the flag; a later Offline redials again.
                // While in foreground nothing is dialed, but the flag stays clear, so moving to
                // background while still offline redials.
                if (connection is ConnectionState.Offline && !foreground && !redialDoneForOffline) {
                    redialDoneForOffline = true
                    FrameLog.note("后台链路已放弃重连，服务补拨一次")
                    // Wrapped so that a thrown failure is logged instead of cancelling this
                    // collector.
                    runCatching { graph.gateway.reconnectFromIdentity() }.onFailure {
                        FrameLog.note("后台补拨失败：${it.javaClass.simpleName} ${it.message}")
                    }
                }
                apply(foreground)
            }
        }
        scope.launch {
            graph.gateway.sessionUpdates().collect { d ->
                synchronized(this@RemoteKeepAliveService) {
                    val list = sessions.toMutableList()
                    // Upsert by id. Given [A, B], an update B' gives [A, B'], and a new C gives [C, A,
                    // B'].
                    val idx = list.indexOfFirst { it.id == d.id }
                    if (idx >= 0) list[idx] = d else list.add(0, d)
                    sessions = list
                }
                // This flow carries no foreground state, so the current value is read directly.
                apply(AppForeground.isForeground())
            }
        }
        scope.launch {
            // 会话基线：取到才覆盖，失败时保留已有列表。
            runCatching { graph.gateway.sessions() }.onSuccess {
                synchronized(this@RemoteKeepAliveService) { sessions = it }
            }
            apply(AppForeground.isForeground())
        }
        scope.launch {
            // 总开关关掉即自停。
            graph.keepAlive.enabled().collect { on -> if (!on) stopSelf() }
        }
    }

    /**
     * The coroutines run on Dispatchers.Default and can call apply at the same time. The lock
     * keeps each plan, post and record sequence from interleaving.
     */
    @Synchronized
    fun apply(foreground: Boolean) {
        val plan = BackgroundNotify.plan(
            foreground,
            conn,
            seenApproval,
            pending,
            finishedLedger,
            sessions,
        )
        // Withdrawals are applied before new posts.
        plan.cancel.forEach { Notifier.cancel(this, it) }
        plan.post.forEach { Notifier.post(this, it) }
        // Snapshot of the ids just planned against, which the next round compares with.
        seenApproval = pending.map { it.id }.toSet()
        finishedLedger = plan.finishedLedger
        val text = BackgroundNotify.ongoingText(conn, pending.size)
        if (text != lastOngoingText) {
            lastOngoingText = text
            // Uses the same id as startForeground in promote, so this replaces the foreground
            // notification in place.
            NotificationManagerCompat.from(this).notify(45987, Notifier.linkNotification(this, text))
        }
    }

    private fun promote(text: String) {
        // From API 34, startForeground needs an explicit service type. Older versions get 0.
        val type = if (Build.VERSION.SDK_INT >= 34) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        // 系统不允许此时起前台时，记下原因并退场，而不是让异常上抛。
        runCatching { ServiceCompat.startForeground(this, 45987, Notifier.linkNotification(this, text), type) }
            .onFailure {
                FrameLog.note("前台服务未能起来（系统不许这个时机启动）：${it.javaClass.simpleName} ${it.message}")
                // Without foreground status the service cannot stay, so it stops itself.
                stopSelf()
            }
    }

    companion object {
        private const val ACTION_STOP = "dev.beldevio.mobile.action.STOP_KEEP_ALIVE"

        /**
         * 起（或续）前台服务；失败只记日志。
         */
        fun start(context: Context) {
            // Exceptions from starting a foreground service, such as background-start
            // restrictions, are logged and not thrown.
            runCatching { context.startForegroundService(Intent(context, RemoteKeepAliveService::class.java)) }
                .onFailure { FrameLog.note("起前台服务失败：${it.javaClass.simpleName} ${it.message}") }
        }

        /**
         * 停掉前台服务。
         */
        fun stop(context: Context) {
            // If the service is running, this leads to onDestroy, which removes the notification
            // and cancels the scope.
            context.stopService(Intent(context, RemoteKeepAliveService::class.java))
        }
    }
}
