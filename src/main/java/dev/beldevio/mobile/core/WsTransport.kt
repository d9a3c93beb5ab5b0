/*
 * Keeps one OkHttp WebSocket open to the last URL given to connect, sending received text frames
 * into a channel that outlives reconnects and publishing link state in a StateFlow. openNow makes
 * a new socket the current one and then cancels the old one. The listener ignores callbacks from
 * any socket that is no longer current. Failure or close of the current socket schedules a delayed
 * reopen in scope, with waits set by backoffMs, until MAX_ATTEMPTS is passed. close stops
 * reconnecting and returns the state to Idle.
 */
package dev.beldevio.mobile.core

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * 基于 OkHttp WebSocket 的文本帧传输层：只负责搬帧，不含授权或业务逻辑。
 *
 * 形态：状态流 + 独立于 socket 的帧通道；断线后按退避阶梯自动重连。
 * 发送前可先 [awaitOpen] 等待链路开通。
 */
class WsTransport(
    private val scope: CoroutineScope,
    private val client: OkHttpClient = defaultClient(),
) {
    /**
     * State goes from Idle to Connecting (set by openNow), then to Open or Closed. A Closed with a
     * null delay means retries are used up.
     */
    private val _state = MutableStateFlow<TransportState>(TransportState.Idle)
    /** 链路状态。 */
    val state: StateFlow<TransportState> = _state.asStateFlow()

    // 帧通道生命周期独立于 socket：重连/换链路不丢掉上层仍在听的 [frames]。
    private val _frames = Channel<String>(Channel.BUFFERED)
    /** 收到的文本帧。 */
    val frames: Channel<String> = _frames

    /**
     * This is the current socket, and stale compares against it by identity. It is null before the
     * first connect and after close.
     */
    @Volatile
    private var ws: WebSocket? = null
    private var target: String? = null
    /**
     * Counts consecutive reconnects. It is reset by connect, by a successful onOpen and by close.
     */
    @Volatile
    private var attempt = 0
    private var reconnectJob: Job? = null

    /**
     * 拨号：记下目标、清零重连计数并立即打开新链路（替换已有链路）。
     * 失败与断线一律走退避重连，不触碰已持有的 [frames]。
     */
    fun connect(url: String) {
        target = url
        attempt = 0
        openNow(url)
    }

    @Synchronized
    private fun openNow(url: String) {
        _state.value = TransportState.Connecting
        // The old socket is taken before ws is replaced. Any close events it raises after cancel
        // then fail the identity check and schedule nothing.
        val previous = ws
        ws = client.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (stale(webSocket)) return // 触发后又换过拨号——这条连接已无对应目标
                    attempt = 0
                    FrameLog.note("链路已开 $url")
                    _state.value = TransportState.Open
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (stale(webSocket)) return
                    FrameLog.received(text)
                    // trySend never suspends the OkHttp callback thread, so a frame is dropped
                    // when the BUFFERED capacity is full.
                    if (_frames.trySend(text).isFailure) {
                        FrameLog.note("收帧队列已满，该帧被丢弃")
                    }
                }

                /** 远端发来终止信号：按约定优雅收尾——回对端 close 码，等其 onClosed 触发 [scheduleReconnect]。 */
                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    if (stale(webSocket)) return
                    webSocket.close(NORMAL_CLOSE, null)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    if (stale(webSocket)) return
                    FrameLog.note("链路故障：${t.javaClass.simpleName} ${t.message}")
                    scheduleReconnect()
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    if (stale(webSocket)) return
                    FrameLog.note("链路关闭 code=$code reason=$reason")
                    scheduleReconnect()
                }
            },
        )
        // 丢掉被替换的旧链路
        previous?.cancel()
    }

    /**
     * 新拨号换走了 [ws]（重连 / 重新 connect）后，旧连接的收尾事件已无意义：不丢弃的话，
     * 旧链 onFailure/onClosed 会排自己的重连，顶掉真正连着的那条。标识一旦不等即为过期。
     */
    @Synchronized
    private fun stale(webSocket: WebSocket): Boolean {
        if (webSocket === ws) return false
        FrameLog.note("丢弃旧链路的收尾事件（新拨号已接管，不据此排重连）")
        return true
    }

    @Synchronized
    private fun scheduleReconnect() {
        // Example: the first failure after an open gives attempt 1 and a 1 s wait. The 13th
        // consecutive failure publishes Closed with a null delay and launches no job.
        attempt += 1
        if (attempt > MAX_ATTEMPTS) {
            _state.value = TransportState.Closed("重连 $MAX_ATTEMPTS 次仍不可达", null)
            return
        }
        val delayMs = backoffMs(attempt)
        _state.value = TransportState.Closed("连接断开", delayMs)
        // Only one pending reopen exists at a time, so a newer schedule replaces the older one.
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs)
            if (!isActive) return@launch
            // 退避期间若已回到 Open，则跳过这次重连。
            if (_state.value is TransportState.Open) return@launch
            // Reopens the last URL given to connect. openNow sets the state back to Connecting.
            target?.let { openNow(it) }
        }
    }

    /**
     * 挂起直至链路到达 [TransportState.Open]（止于 [timeoutMs]，默认 [OPEN_WAIT_MS]）。
     * 返回是否开通。已开直接返回 true（不耗等待）。失败/断线态继续等——重连可能再开通（不提前判亡）。
     */
    suspend fun awaitOpen(timeoutMs: Long = OPEN_WAIT_MS): Boolean =
        withTimeoutOrNull(timeoutMs) { _state.first { it is TransportState.Open } } != null

    /**
     * 发一帧文本。无论成败都写一行日志。
     * 返回值只表示帧是否已交给当前链路排队发送，**不代表**对端已收到。
     */
    fun send(frame: String): Boolean {
        // Returns false when there is no socket or when OkHttp refuses the frame. The frame is
        // still logged as sent.
        val sent = ws?.send(frame) == true
        FrameLog.sent(frame)
        if (!sent) FrameLog.note("发送失败：当前没有可用链路（帧未到达对端）")
        return sent
    }

    fun close() {
        // The reconnect job is cancelled first so a delayed reopen cannot revive the link.
        // Clearing ws before closing makes this socket's own onClosing and onClosed stale, so they
        // schedule no reconnect.
        reconnectJob?.cancel()
        val w = ws
        ws = null
        w?.close(NORMAL_CLOSE, "client close")
        _state.value = TransportState.Idle
        attempt = 0
    }

    companion object {
        // 退避阶梯 1/2/5/10/30/60s，封顶 60s；最多重连 12 次。
        private const val MAX_ATTEMPTS = 12
        /** awaitOpen 的默认等待上限。 */
        const val OPEN_WAIT_MS: Long = 15_000L
        private const val NORMAL_CLOSE = 1000
        private val LADDER_MS = longArrayOf(1_000, 2_000, 5_000, 10_000, 30_000, 60_000)

        /**
         * Example: attempt 3 gives index 2, which is 5000 ms. Attempt 9 is capped at index 5,
         * which is 60000 ms. Attempt 0 is clamped to index 0.
         */
        fun backoffMs(attempt: Int): Long =
            LADDER_MS[(attempt - 1).coerceAtMost(LADDER_MS.lastIndex).coerceAtLeast(0)]

        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS) // 20s 心跳保活
                .readTimeout(0, TimeUnit.MILLISECONDS) // 读不设超时
                .connectTimeout(15, TimeUnit.SECONDS) // 连接超时 15s
                .build()
    }
}
