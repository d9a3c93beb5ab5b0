/*
 * The real RunnerGateway: one WsTransport link to the paired desktop, wrapped in a SecuredChannel.
 * A pasted or scanned `rbpair:` code carries the desktop's keys, LAN url and pairing nonce; the
 * channel checks them and derives the session key before the link is dialled. Each time the link
 * opens, ConnectionCollector resets the handshake and sends hello; a paired helloAck opens the data
 * plane, and from then on every frame is sealed with the session key (confirmResponse is also
 * signed). Incoming frames are decoded by MessageCodec, mapped by ProtocolMapper and kept in
 * StateFlows that the read-only flows of this class narrow per task or session. Requests that
 * expect an answer (listSessions, startTask, artifactFetch) wait for it with a timeout.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.BuildConfig
import dev.beldevio.mobile.core.Crypto
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.core.PairingAnchor
import dev.beldevio.mobile.core.SecuredChannel
import dev.beldevio.mobile.core.WsTransport
import dev.beldevio.mobile.core.routeOf
import dev.beldevio.mobile.data.protocol.DecodedEnvelope
import dev.beldevio.mobile.data.protocol.MessageCodec
import dev.beldevio.mobile.data.protocol.ProtocolMapper
import dev.beldevio.mobile.domain.model.ActivityFlow
import dev.beldevio.mobile.domain.model.Artifact
import dev.beldevio.mobile.domain.model.Automation
import dev.beldevio.mobile.domain.model.BackendType
import dev.beldevio.mobile.domain.model.CodeDiff
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.Decision
import dev.beldevio.mobile.domain.model.DeviceEntry
import dev.beldevio.mobile.domain.model.RouteKind
import dev.beldevio.mobile.domain.model.RouteState
import dev.beldevio.mobile.domain.model.RouteStatus
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.model.SessionSummary
import dev.beldevio.mobile.domain.model.TrustedDesktop
import dev.beldevio.mobile.domain.repo.ArtifactBytes
import dev.beldevio.mobile.domain.repo.IdentityStore
import dev.beldevio.mobile.domain.repo.PairingOutcome
import dev.beldevio.mobile.domain.repo.RunnerGateway
import dev.beldevio.mobile.domain.repo.StartResult
import dev.beldevio.mobile.domain.repo.TrustedDesktopStore
import dev.beldevio.mobile.domain.state.ConnectEvent
import dev.beldevio.mobile.domain.state.ConnectionStateMachine
import dev.beldevio.mobile.domain.state.HandshakeLatch
import dev.beldevio.runner.contract.ActivityFetch
import dev.beldevio.runner.contract.ActivityL2
import dev.beldevio.runner.contract.ArtifactChunk
import dev.beldevio.runner.contract.ArtifactFetch
import dev.beldevio.runner.contract.ArtifactFetchMode
import dev.beldevio.runner.contract.ArtifactsList
import dev.beldevio.runner.contract.AutomationFetch
import dev.beldevio.runner.contract.AutomationToggle
import dev.beldevio.runner.contract.AutomationsList
import dev.beldevio.runner.contract.CancelTask
import dev.beldevio.runner.contract.ConfirmRequest
import dev.beldevio.runner.contract.ConfirmResolved
import dev.beldevio.runner.contract.ConfirmResponse
import dev.beldevio.runner.contract.ConfirmResponseDecision
import dev.beldevio.runner.contract.DeviceSignature
import dev.beldevio.runner.contract.DiffL3
import dev.beldevio.runner.contract.EncryptedBody
import dev.beldevio.runner.contract.Envelope
import dev.beldevio.runner.contract.Error
import dev.beldevio.runner.contract.ErrorCode
import dev.beldevio.runner.contract.Hello
import dev.beldevio.runner.contract.HelloAck
import dev.beldevio.runner.contract.HelloClient
import dev.beldevio.runner.contract.HelloClientPlatform
import dev.beldevio.runner.contract.ListSessions
import dev.beldevio.runner.contract.MessageType
import dev.beldevio.runner.contract.PROTOCOL_VERSION
import dev.beldevio.runner.contract.Payload
import dev.beldevio.runner.contract.ProgressL1
import dev.beldevio.runner.contract.SessionSnapshot
import dev.beldevio.runner.contract.StartTask
import dev.beldevio.runner.contract.StartTaskTargetBackend
import dev.beldevio.runner.contract.TaskAck

import java.io.ByteArrayOutputStream
import java.net.URLConnection
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * 真正连电脑的 RunnerGateway：一条 WsTransport 链路 + 一条 SecuredChannel。
 *
 * 配对码 → 校验指纹与签名、协商会话密钥 → 拨号 → hello / helloAck → 数据面（全程加密）。
 */
class DesktopGateway(
    private val scope: CoroutineScope,
    private val identities: IdentityStore,
    private val trustedStore: TrustedDesktopStore,
    private val transport: WsTransport = WsTransport(scope),
) : RunnerGateway {

    // ── 握手与连接状态（ConnectionCollector 读写）──
    internal val handshake = HandshakeLatch()
    internal val connMachine = ConnectionStateMachine()
    internal val _connection = MutableStateFlow<ConnectionState>(ConnectionState.Unpaired)
    override val connection: Flow<ConnectionState> = _connection.asStateFlow()

    private val secured = SecuredChannel()
    private val seq = AtomicLong(0)

    /** The url last dialled; the route shown for the link is read from it. */
    @Volatile private var linkUrl: String? = null
    /** Name of the desktop on the other end, from the code or the stored identity, then helloAck. */
    @Volatile private var desktopName: String = "电脑"
    /** Set while a pairing or reconnect waits for the desktop's helloAck. */
    @Volatile private var helloWait: CompletableDeferred<PairingOutcome>? = null
    /** True between a pairing code's establish and its helloAck: the identity is saved then. */
    @Volatile private var pairingFresh = false

    // ── 数据面状态 ──
    private val sessionList = MutableStateFlow<List<SessionSummary>>(emptyList())
    private val sessionBatches = MutableSharedFlow<List<SessionSummary>>(extraBufferCapacity = 16)
    private val activityMap = MutableStateFlow<Map<String, ActivityFlow>>(emptyMap())
    private val diffMap = MutableStateFlow<Map<String, CodeDiff>>(emptyMap())
    private val artifactMap = MutableStateFlow<Map<String, List<Artifact>>>(emptyMap())
    private val confirmQueue = MutableStateFlow<List<Confirmation>>(emptyList())
    private val automationList = MutableStateFlow<List<Automation>>(emptyList())
    private val offeredRoutes = MutableStateFlow<List<RouteKind>>(emptyList())
    private val _echoes = MutableSharedFlow<SayBubble>(extraBufferCapacity = 8)
    override val chatEchoes: Flow<SayBubble> = _echoes.asSharedFlow()

    /** Waiters: the next session snapshot, task acks by clientRequestId, artifact downloads by id. */
    @Volatile private var snapshotWait: CompletableDeferred<List<SessionSummary>>? = null
    private val startWaits = ConcurrentHashMap<String, CompletableDeferred<StartResult>>()
    private val fetches = ConcurrentHashMap<String, PendingFetch>()

    override val routes: Flow<List<RouteStatus>> = combine(_connection, offeredRoutes) { c, offered ->
        RouteKind.entries.map { kind -> routeStatus(kind, c, offered) }
    }

    init {
        scope.launch { transport.state.collect(ConnectionCollector(this@DesktopGateway)) }
        scope.launch { for (frame in transport.frames) onFrame(frame) }
    }

    /** Route of the link now dialled; LAN before any dial. */
    internal fun currentRoute(): RouteKind = linkUrl?.let { routeOf(it) } ?: RouteKind.LAN

    /**
     * 链路一开就发 hello（明文）：带上手机两把公钥与配对 nonce；配对 nonce 在手时，
     * 信封签名里放手机对「桌面公钥 ‖ nonce」的签名，供桌面核对这次配对。
     */
    internal fun sendHello() {
        val nonceB64 = secured.pairingNonceB64AtPairing
        val peer = secured.peerEdPublicKey
        val hello = Hello(
            HelloClient(
                protocolVersion = PROTOCOL_VERSION,
                platform = HelloClientPlatform.android,
                appVersion = BuildConfig.VERSION_NAME,
                deviceName = DEVICE_NAME,
                deviceCredential = secured.myEdPublicB64,
                keyExchangeCredential = secured.myKhPublicB64,
                pairingNonce = nonceB64,
            ),
        )
        val sig = if (nonceB64 != null && peer != null) {
            DeviceSignature(Crypto.ED_ALG, secured.myEdPublicB64, secured.signPeer(peer, Crypto.b64d(nonceB64)))
        } else null
        val env = MessageCodec.buildPlain(MessageType.hello, seq.incrementAndGet(), encodeMsg(Hello.serializer(), hello), sig = sig)
        transport.send(MessageCodec.encode(env))
    }

    // ── 配对 / 连接 ──────────────────────────────────────

    override suspend fun listDevices(): List<DeviceEntry> {
        val id = identities.load() ?: return emptyList()
        return listOf(
            DeviceEntry(
                id = id.desktopEdPublicB64,
                name = id.desktopName,
                backend = BackendType.DESKTOP,
                online = _connection.value is ConnectionState.Connected,
                paired = true,
            ),
        )
    }

    /** 没有局域网发现：只有已配对的那台能按 id 直接连，其它请扫电脑上的配对码。 */
    override suspend fun requestPairing(deviceId: String): PairingOutcome {
        val id = identities.load()
        if (id == null || id.desktopEdPublicB64 != deviceId) {
            return PairingOutcome.Failed("这台电脑还没配对过：请在电脑面板上取配对码，扫一扫或粘贴进来")
        }
        return if (reconnectFromIdentity()) PairingOutcome.Bound(desktopName)
        else PairingOutcome.Failed("那台电脑没响应，确认它开着且和手机在同一个网络")
    }

    override suspend fun pairByQrCode(payload: String): PairingOutcome {
        val code = parsePairingCode(payload) ?: return PairingOutcome.Failed(BAD_CODE)
        // 记住的身份与码中一致时，指纹取自信任名单。
        val remembered = code.ed.takeIf { runCatching { trustedStore.isTrusted(it) }.getOrDefault(false) }
        val anchor = PairingAnchor.anchorFor(code.ed, remembered) { Crypto.spkiFingerprint(Crypto.b64d(it)) }
            ?: return PairingOutcome.Failed(BAD_CODE)
        FrameLog.note("配对锚 ${anchor.fingerprint} fromRoster=${anchor.fromRoster}")
        val nonce = runCatching { Crypto.b64d(code.nonce) }.getOrNull() ?: return PairingOutcome.Failed(BAD_CODE)
        // 新配对：先把旧链路和旧会话放下，再按码协商新会话密钥。
        dropLink()
        runCatching {
            secured.establish(code.ed, code.kh, code.url, nonce, code.nonce, code.sig, anchor.fingerprint)
        }.onFailure { e ->
            return PairingOutcome.Failed(e.message ?: BAD_CODE)
        }
        desktopName = code.name
        pairingFresh = true
        if (connMachine.state !is ConnectionState.Unpaired) connMachine.on(ConnectEvent.GiveUp("重新配对"))
        publish(connMachine.on(ConnectEvent.StartPairing))
        val outcome = dial(code.url)
        pairingFresh = false
        if (outcome is PairingOutcome.Failed) {
            // 没配上：有旧身份算离线，没有就回到未配对。
            dropLink()
            val known = runCatching { identities.load() }.getOrNull() != null
            publish(connMachine.on(if (known) ConnectEvent.GiveUp(outcome.userMessage) else ConnectEvent.Unpair))
        }
        return outcome
    }

    override suspend fun connect(deviceId: String) {
        val id = identities.load()
        check(id != null && (deviceId.isBlank() || deviceId == id.desktopEdPublicB64)) { "这台电脑还没配对" }
        check(reconnectFromIdentity()) { "那台电脑没响应" }
    }

    override suspend fun reconnectFromIdentity(): Boolean {
        if (_connection.value is ConnectionState.Connected && handshake.dataPlaneAllowed) return true
        val id = runCatching { identities.load() }.getOrNull() ?: return false
        // 忘掉的电脑不自动重连：要再扫一次码重新认。
        if (!runCatching { trustedStore.isTrusted(id.desktopEdPublicB64) }.getOrDefault(false)) return false
        val restored = runCatching {
            secured.adoptIdentity(id)
            secured.restore(id.sessionKeyB64, id.desktopEdPublicB64, id.desktopKhPublicB64, id.pairingNonceB64)
        }
        if (restored.isFailure) return false
        desktopName = id.desktopName
        return dial(id.lanUrl) is PairingOutcome.Bound
    }

    override suspend fun disconnect() {
        publish(connMachine.on(ConnectEvent.GiveUp("已手动断开")))
        transport.close()
        handshake.onLinkLost()
    }

    /** 拨号并等 helloAck；超时或被拒都收成 [PairingOutcome.Failed]。 */
    private suspend fun dial(url: String): PairingOutcome {
        val wait = CompletableDeferred<PairingOutcome>()
        helloWait = wait
        linkUrl = url
        transport.connect(url)
        val outcome = withTimeoutOrNull(HELLO_WAIT_MS) { wait.await() }
            ?: PairingOutcome.Failed("电脑没响应：确认电脑上的 BeldeVio 开着，且和手机在同一个网络")
        if (helloWait === wait) helloWait = null
        return outcome
    }

    /** 放下链路与会话现场（不动已存身份）。 */
    private fun dropLink() {
        transport.close()
        handshake.onLinkLost()
        secured.reset()
    }

    private fun publish(state: ConnectionState) {
        _connection.value = state
    }

    // ── 任务 ───────────────────────────────────────────

    override suspend fun startTask(instruction: String, sessionId: String?): StartResult {
        val requestId = UUID.randomUUID().toString()
        val wait = CompletableDeferred<StartResult>()
        startWaits[requestId] = wait
        try {
            val body = StartTask(
                instruction = instruction,
                clientRequestId = requestId,
                sessionId = sessionId,
                targetBackend = StartTaskTargetBackend.desktop,
            )
            if (!sendSealed(MessageType.startTask, StartTask.serializer(), body, sessionId = sessionId)) {
                return StartResult.Refused("backendOffline", "现在没连上电脑，这条发不出去。先去「连接」把手机连上你的电脑。")
            }
            return withTimeoutOrNull(REPLY_WAIT_MS) { StartTaskAwait(wait)() }
                ?: error("电脑没回执：它可能正忙或已断开")
        } finally {
            startWaits.remove(requestId)
        }
    }

    /** 追问 = 在该任务所在会话里再起一轮；先把这句作为回声交给界面。 */
    override suspend fun sendFollowUp(taskId: String, text: String) {
        val sessionId = sessionList.value.firstOrNull { it.id == taskId || it.progress?.taskId == taskId }?.id ?: taskId
        when (val r = startTask(text, sessionId)) {
            is StartResult.Accepted -> _echoes.emit(SayBubble(SayRole.USER, text, System.currentTimeMillis()))
            is StartResult.Refused -> error(r.userMessage)
        }
    }

    override suspend fun cancelTask(taskId: String) {
        check(sendSealed(MessageType.cancelTask, CancelTask.serializer(), CancelTask(taskId), taskId = taskId)) { LINK_DOWN }
    }

    override suspend fun sessions(): List<SessionSummary> {
        // 同时几处在等时共用一个等待，别让后来的请求把先来的晾到超时。
        val wait = synchronized(this) {
            snapshotWait?.takeIf { !it.isCompleted } ?: CompletableDeferred<List<SessionSummary>>().also { snapshotWait = it }
        }
        check(sendSealed(MessageType.listSessions, ListSessions.serializer(), ListSessions(limit = SESSION_LIMIT))) { LINK_DOWN }
        return withTimeoutOrNull(REPLY_WAIT_MS) { wait.await() } ?: error("电脑没回会话列表：它可能已断开")
    }

    override fun sessionUpdates(): Flow<SessionSummary> = flow {
        sessionBatches.collect(SessionUpdatesCollector(this))
    }

    // ── 过程、差异、产物 ──────────────────────────────────

    override fun activity(taskId: String): Flow<ActivityFlow> = ActivityMapFlow(activityMap, taskId).filterNotNull()

    override fun diff(taskId: String): Flow<CodeDiff> = DiffMapFlow(diffMap, taskId).filterNotNull()

    /** 已有这条任务的过程且不强制时不再发；返回请求是否发出。 */
    override fun requestActivity(taskId: String, force: Boolean): Boolean {
        if (!force && taskId in activityMap.value) return false
        return sendSealed(MessageType.activityFetch, ActivityFetch.serializer(), ActivityFetch(taskId), taskId = taskId)
    }

    /** 订阅时顺手请电脑把这个会话的过程与产物清单推一遍。 */
    override fun artifacts(sessionId: String): Flow<List<Artifact>> =
        ArtifactsMapFlow(artifactMap, sessionId).onStart { requestActivity(sessionId, force = true) }

    override suspend fun fetchArtifact(artifactId: String, returnInline: Boolean): ArtifactBytes {
        val name = artifactMap.value.values.flatten().firstOrNull { it.id == artifactId }?.name ?: artifactId
        val mime = URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        val pending = PendingFetch()
        fetches[artifactId] = pending
        try {
            val body = ArtifactFetch(
                artifactId = artifactId,
                mode = if (returnInline) ArtifactFetchMode.preview else ArtifactFetchMode.download,
            )
            // 没发出去：空字节、非 partial（界面据此说「链路不通」）。
            if (!sendSealed(MessageType.artifactFetch, ArtifactFetch.serializer(), body)) {
                return ArtifactBytes(name, ByteArray(0), mime, partial = false)
            }
            val settled = withTimeoutOrNull(FETCH_WAIT_MS) { FetchArtifactSettled(pending.done)() } != null
            val bytes = synchronized(pending) { pending.buf.toByteArray() }
            val whole = settled && !pending.failed && (pending.total == null || pending.total == bytes.size.toLong())
            return ArtifactBytes(name, bytes, mime, partial = !whole)
        } finally {
            fetches.remove(artifactId)
        }
    }

    // ── 确认 ───────────────────────────────────────────

    override fun confirmations(): Flow<List<Confirmation>> = confirmQueue.asStateFlow()

    /** 回答一张确认卡：加密后再对密文信封签名（契约要求 confirmResponse 带设备签名）。 */
    override suspend fun decide(confirmationId: String, decision: Decision) {
        val card = confirmQueue.value.firstOrNull { it.id == confirmationId }
        val body = ConfirmResponse(
            confirmationId = confirmationId,
            decision = when (decision) {
                Decision.ALLOW -> ConfirmResponseDecision.allow
                Decision.DENY -> ConfirmResponseDecision.deny
                Decision.EXPIRED -> ConfirmResponseDecision.expired
            },
            decidedAt = System.currentTimeMillis(),
            deviceId = secured.myEdPublicB64,
        )
        check(sendSealed(MessageType.confirmResponse, ConfirmResponse.serializer(), body, taskId = card?.taskId, signed = true)) { LINK_DOWN }
    }

    // ── 自动化 ─────────────────────────────────────────

    override fun automations(): Flow<List<Automation>> = automationList.asStateFlow().onStart { fetchAutomations() }

    override fun fetchAutomations(): Boolean =
        sendSealed(MessageType.automationFetch, AutomationFetch.serializer(), AutomationFetch())

    override fun toggleAutomation(taskId: String, enabled: Boolean) {
        check(sendSealed(MessageType.automationToggle, AutomationToggle.serializer(), AutomationToggle(taskId, enabled))) { LINK_DOWN }
    }

    // ── 发帧 ───────────────────────────────────────────

    private fun <T> encodeMsg(serializer: KSerializer<T>, value: T): JsonElement =
        MessageCodec.json.encodeToJsonElement(serializer, value)

    /** 封一帧发出；数据面没开（握手未完成或无会话密钥）返回 false。 */
    private fun <T> sendSealed(
        type: String,
        serializer: KSerializer<T>,
        value: T,
        taskId: String? = null,
        sessionId: String? = null,
        signed: Boolean = false,
    ): Boolean {
        if (!handshake.dataPlaneAllowed || !secured.secured) return false
        val plain = MessageCodec.buildPlain(type, seq.incrementAndGet(), encodeMsg(serializer, value), taskId, sessionId)
        val frame = runCatching {
            val sealed = secured.seal(plain)
            val env = if (signed) sealed.copy(sig = secured.signEnvelope(sealed)) else sealed
            SecuredChannel.guard(env)
            MessageCodec.encode(env)
        }.getOrElse { e ->
            FrameLog.note("封帧失败 $type：${e.message}")
            return false
        }
        return transport.send(frame)
    }

    // ── 收帧 ───────────────────────────────────────────

    private suspend fun onFrame(raw: String) {
        when (val d = MessageCodec.decode(raw)) {
            is DecodedEnvelope.Reject -> FrameLog.note("拒收一帧：${d.why}")
            is DecodedEnvelope.Plain -> when (d.type) {
                MessageType.helloAck -> MessageCodec.inner<HelloAck>(d.msg)?.let { onHelloAck(it) }
                MessageType.error -> MessageCodec.inner<Error>(d.msg)?.let { onError(it) }
                // 心跳等明文帧不需要处理；其它类型不许明文，丢弃。
                else -> FrameLog.note("丢弃明文 ${d.type}")
            }
            is DecodedEnvelope.Sealed -> {
                val msg = open(d) ?: return
                runCatching { onData(d.plainType ?: d.type, d, msg) }
                    .onFailure { FrameLog.note("处理 ${d.type} 失败：${it.message}") }
            }
        }
    }

    /** 解开密文；会话密钥对不上（keyId 不同或解不开）即视为两边密钥失步。 */
    private fun open(d: DecodedEnvelope.Sealed): JsonElement? {
        if (!secured.secured) return null
        val env = Envelope(
            type = d.type, seq = d.seq, ackSeq = d.ackSeq, taskId = d.taskId, sessionId = d.sessionId,
            ts = 0L, payload = Payload(EncryptedBody("AES-256-GCM", d.nonce, d.ciphertext, d.keyId, d.plainType)),
            encrypted = true,
        )
        val msg = runCatching { secured.unseal(env).payload.msg }.getOrNull()
        if (msg == null || d.keyId != secured.keyId) {
            FrameLog.note("解不开 ${d.type}：两边会话密钥不一致")
            publish(connMachine.on(ConnectEvent.KeyOutOfSync(desktopName)))
            return null
        }
        return msg
    }

    private suspend fun onHelloAck(ack: HelloAck) {
        val declined = ack.declined
        if (!ack.paired || declined != null) {
            val why = declined?.detail ?: "电脑不认这台手机了（${declined?.reason ?: "notPaired"}），请重新扫码配对"
            handshake.onLinkLost()
            transport.close()
            publish(connMachine.on(ConnectEvent.GiveUp(why)))
            helloWait?.complete(PairingOutcome.Failed(why))
            return
        }
        val backend = ack.backend
        val name = ProtocolMapper.backendName(backend)
        // 桌面报上来的签名公钥与配对时锁定的不一致：密钥失步，数据面不开。
        val peer = secured.peerEdPublicKey
        if (backend.deviceCredential != null && peer != null && backend.deviceCredential != peer) {
            publish(connMachine.on(ConnectEvent.KeyOutOfSync(name)))
            helloWait?.complete(PairingOutcome.Failed("这台电脑的密钥和配对时的对不上，请重新扫码"))
            return
        }
        desktopName = name
        offeredRoutes.value = ProtocolMapper.routes(backend)
        handshake.onHelloAckPaired()
        if (pairingFresh) {
            val url = linkUrl.orEmpty()
            identities.save(secured.identity(name, url))
            trustedStore.confirm(TrustedDesktop(peer.orEmpty(), name, System.currentTimeMillis()))
        }
        publish(connMachine.on(ConnectEvent.Paired(currentRoute(), name)))
        helloWait?.complete(PairingOutcome.Bound(name))
    }

    private fun onError(err: Error) {
        FrameLog.note("电脑报错 ${err.code}：${err.userMessage}")
        when (err.code) {
            ErrorCode.pairingMissing, ErrorCode.pairingExpired, ErrorCode.pairingUsed,
            ErrorCode.pairingKeyMissing, ErrorCode.pairingKeyInvalid, ErrorCode.notPaired,
            ErrorCode.protocolMismatch,
            -> helloWait?.complete(PairingOutcome.Failed(err.userMessage))
            ErrorCode.artifactTooLarge -> fetches.values.forEach { it.fail() }
            else -> Unit
        }
    }

    private suspend fun onData(type: String, d: DecodedEnvelope.Sealed, msg: JsonElement) {
        when (type) {
            MessageType.sessionSnapshot -> {
                val snap = MessageCodec.inner<SessionSnapshot>(ProtocolMapper.normalizeSessionStatus(msg)) ?: return
                val list = snap.sessions.map { ProtocolMapper.session(it) }
                sessionList.value = list
                snapshotWait?.complete(list)
                sessionBatches.emit(list)
            }
            MessageType.taskAck -> {
                val ack = MessageCodec.inner<TaskAck>(msg) ?: return
                val result = if (ack.accepted) {
                    val taskId = ack.taskId ?: ack.sessionId ?: ack.clientRequestId
                    StartResult.Accepted(taskId, ack.sessionId ?: taskId, ack.deduped ?: false)
                } else {
                    StartResult.Refused(
                        ack.refused?.reason?.name ?: "refused",
                        ack.refused?.userMessage ?: "电脑没接这条任务",
                    )
                }
                startWaits[ack.clientRequestId]?.complete(result)
            }
            MessageType.progressL1 -> {
                val p = MessageCodec.inner<ProgressL1>(ProtocolMapper.normalizeTaskState(msg)) ?: return
                onProgress(ProtocolMapper.l1(p), d.sessionId)
            }
            MessageType.activityL2 -> {
                val f = MessageCodec.inner<ActivityL2>(msg)?.let { ProtocolMapper.l2(it) } ?: return
                activityMap.update { it + (f.taskId to f) }
            }
            MessageType.diffL3 -> {
                val diff = MessageCodec.inner<DiffL3>(msg)?.let { ProtocolMapper.l3(it) } ?: return
                diffMap.update { it + (diff.taskId to diff) }
            }
            MessageType.confirmRequest -> {
                val c = MessageCodec.inner<ConfirmRequest>(msg)?.let { ProtocolMapper.confirmation(it) } ?: return
                confirmQueue.update { q -> q.filterNot { it.id == c.id } + c }
            }
            MessageType.confirmResolved -> {
                val r = MessageCodec.inner<ConfirmResolved>(msg) ?: return
                confirmQueue.update { q -> q.filterNot { it.id == r.confirmationId } }
            }
            MessageType.artifactsList -> {
                val list = MessageCodec.inner<ArtifactsList>(msg) ?: return
                val key = list.taskId ?: d.sessionId ?: d.taskId ?: return
                artifactMap.update { it + (key to list.artifacts.map { a -> ProtocolMapper.artifact(a) }) }
            }
            MessageType.artifactChunk -> {
                val chunk = MessageCodec.inner<ArtifactChunk>(msg) ?: return
                fetches[chunk.artifactId]?.add(chunk)
            }
            MessageType.automationsList -> {
                val list = MessageCodec.inner<AutomationsList>(msg) ?: return
                automationList.value = list.automations.map {
                    Automation(it.id, it.name, it.whenText, it.enabled, it.nextRunAt, it.lastRunAt)
                }
            }
            MessageType.error -> MessageCodec.inner<Error>(msg)?.let { onError(it) }
            else -> FrameLog.note("未处理的消息 $type")
        }
    }

    /** 进度落到对应会话上：状态随进度走，并作为一条会话更新发出。 */
    private suspend fun onProgress(p: dev.beldevio.mobile.domain.model.ProgressL1, sessionId: String?) {
        val id = sessionId ?: p.taskId
        var changed: SessionSummary? = null
        sessionList.update { list ->
            list.map { s ->
                if (s.id == id || s.progress?.taskId == p.taskId) {
                    s.copy(
                        status = SessionStatus.valueOf(p.state.name),
                        progress = p,
                        subtitle = p.summary,
                        lastActivityAt = System.currentTimeMillis(),
                    ).also { changed = it }
                } else s
            }
        }
        // 列表里还没有这个会话（新任务）：请电脑推一份会话快照，会话更新随快照发出。
        changed?.let { sessionBatches.emit(listOf(it)) }
            ?: sendSealed(MessageType.listSessions, ListSessions.serializer(), ListSessions(limit = SESSION_LIMIT))
    }

    private fun routeStatus(kind: RouteKind, c: ConnectionState, offered: List<RouteKind>): RouteStatus = when {
        c is ConnectionState.Connected && c.route == kind -> RouteStatus(kind, RouteState.CONNECTED, linkUrl.orEmpty())
        c is ConnectionState.Reconnecting && c.lastRoute == kind -> RouteStatus(kind, RouteState.DEGRADED, "正在重连（第 ${c.attempt} 次）")
        kind in offered -> RouteStatus(kind, RouteState.DOWN, "电脑支持，但现在没通")
        else -> RouteStatus(kind, RouteState.UNCONFIGURED, "")
    }

    /** 一次产物下载：按 offset 拼块，末块或出错即了结。 */
    private class PendingFetch {
        val buf = ByteArrayOutputStream()
        val done = CompletableDeferred<Unit>()
        @Volatile var total: Long? = null
        @Volatile var failed = false

        fun add(chunk: ArtifactChunk) {
            synchronized(this) {
                val bytes = Crypto.b64d(chunk.bytes)
                // 只接续写上的那一块；乱序或重复的块丢掉，结果按 partial 交出。
                if (chunk.offset == buf.size().toLong()) buf.write(bytes)
                total = chunk.totalBytes ?: total
            }
            if (ProtocolMapper.chunkFinal(chunk)) done.complete(Unit)
        }

        fun fail() {
            failed = true
            done.complete(Unit)
        }
    }

    /** 配对码 `rbpair:` 后的 base64url JSON。 */
    @Serializable
    internal data class PairingCode(
        val v: Int = 1,
        val url: String,
        val name: String = "电脑",
        val ed: String,
        val kh: String,
        val nonce: String,
        val sig: String,
    )

    companion object {
        const val CODE_PREFIX = "rbpair:"
        private const val DEVICE_NAME = "Android"
        private const val SESSION_LIMIT = 50L
        private const val HELLO_WAIT_MS = 15_000L
        private const val REPLY_WAIT_MS = 15_000L
        private const val FETCH_WAIT_MS = 20_000L
        private const val BAD_CODE = "这张配对码读不完整，请在电脑面板重新取一张"
        private const val LINK_DOWN = "手机和电脑之间的链路没通"

        /** 读配对码；前缀、编码或字段不对都返回 null。 */
        internal fun parsePairingCode(payload: String): PairingCode? {
            val body = payload.trim().takeIf { it.startsWith(CODE_PREFIX) }?.removePrefix(CODE_PREFIX) ?: return null
            val text = runCatching { String(java.util.Base64.getUrlDecoder().decode(body), Charsets.UTF_8) }.getOrNull()
                ?: return null
            return runCatching { MessageCodec.json.decodeFromString(PairingCode.serializer(), text) }.getOrNull()
                ?.takeIf { it.url.startsWith("ws://") || it.url.startsWith("wss://") }
        }
    }
}
