/*
 * Stands in for the desktop runner (LAN WebSocket, default port 45987). It plays the desktop's
 * side of runner/contract for real over loopback: issues one-shot `rbpair:` codes naming
 * 127.0.0.1 and its port, answers hello with helloAck after checking the phone's pairing
 * signature, derives the same session key as the phone and seals every data frame with it. It
 * keeps a session list and runs a small fake task per startTask: progress, activity, a diff and an
 * artifact computed from the task text, with one confirmation in between whose signed answer is
 * verified. It also honours cancelTask, artifactFetch, activityFetch, listSessions and the
 * automation messages. Paired phones and sessions live in the object, so stop() then start()
 * plays a desktop restart on the same port.
 */
package dev.beldevio.stubs.runner

import dev.beldevio.runner.contract.ActivityFetch
import dev.beldevio.runner.contract.ActivityL2
import dev.beldevio.runner.contract.ActivityL2RoundsItem
import dev.beldevio.runner.contract.ActivityL2RoundsItemStagesItem
import dev.beldevio.runner.contract.ActivityL2RoundsItemStagesItemDiff
import dev.beldevio.runner.contract.ActivityL2RoundsItemStagesItemStepsItem
import dev.beldevio.runner.contract.ActivityL2RoundsItemStagesItemStepsItemStatus
import dev.beldevio.runner.contract.ActivityL2SayItem
import dev.beldevio.runner.contract.ActivityL2SayItemRole
import dev.beldevio.runner.contract.ActivityL2StagesItem
import dev.beldevio.runner.contract.ActivityL2StagesItemStepsItem
import dev.beldevio.runner.contract.ActivityL2StagesItemStepsItemStatus
import dev.beldevio.runner.contract.ArtifactChunk
import dev.beldevio.runner.contract.ArtifactFetch
import dev.beldevio.runner.contract.ArtifactFetchMode
import dev.beldevio.runner.contract.ArtifactsList
import dev.beldevio.runner.contract.ArtifactsListArtifactsItem
import dev.beldevio.runner.contract.ArtifactsListArtifactsItemKind
import dev.beldevio.runner.contract.ArtifactsListArtifactsItemStatus
import dev.beldevio.runner.contract.AutomationToggle
import dev.beldevio.runner.contract.AutomationsList
import dev.beldevio.runner.contract.AutomationsListAutomationsItem
import dev.beldevio.runner.contract.CancelTask
import dev.beldevio.runner.contract.ConfirmRequest
import dev.beldevio.runner.contract.ConfirmRequestRisk
import dev.beldevio.runner.contract.ConfirmResolved
import dev.beldevio.runner.contract.ConfirmResolvedOutcome
import dev.beldevio.runner.contract.ConfirmResponse
import dev.beldevio.runner.contract.ConfirmResponseDecision
import dev.beldevio.runner.contract.DiffL3
import dev.beldevio.runner.contract.DiffL3FilesItem
import dev.beldevio.runner.contract.DiffL3FilesItemHunksItem
import dev.beldevio.runner.contract.DiffL3FilesItemHunksItemLinesItem
import dev.beldevio.runner.contract.DiffL3FilesItemHunksItemLinesItemOp
import dev.beldevio.runner.contract.EncryptedBody
import dev.beldevio.runner.contract.Envelope
import dev.beldevio.runner.contract.Error
import dev.beldevio.runner.contract.ErrorCode
import dev.beldevio.runner.contract.Hello
import dev.beldevio.runner.contract.HelloAck
import dev.beldevio.runner.contract.HelloAckBackend
import dev.beldevio.runner.contract.HelloAckBackendBackendType
import dev.beldevio.runner.contract.HelloAckBackendRoutesItem
import dev.beldevio.runner.contract.HelloAckBackendSupportsItem
import dev.beldevio.runner.contract.HelloAckDeclined
import dev.beldevio.runner.contract.HelloAckDeclinedReason
import dev.beldevio.runner.contract.Payload
import dev.beldevio.runner.contract.ProgressL1
import dev.beldevio.runner.contract.ProgressL1Metrics
import dev.beldevio.runner.contract.ProgressL1MetricsDiff
import dev.beldevio.runner.contract.ProgressL1State
import dev.beldevio.runner.contract.SessionSnapshot
import dev.beldevio.runner.contract.SessionSnapshotSessionsItem
import dev.beldevio.runner.contract.SessionSnapshotSessionsItemBackend
import dev.beldevio.runner.contract.SessionSnapshotSessionsItemProgress
import dev.beldevio.runner.contract.SessionSnapshotSessionsItemProgressDiff
import dev.beldevio.runner.contract.SessionSnapshotSessionsItemStatus
import dev.beldevio.runner.contract.StartTask
import dev.beldevio.runner.contract.TaskAck
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class RunnerStub(
    /** 0 picks a free port (below the ephemeral range) on first start; later starts reuse it. */
    port: Int = 0,
    val name: String = "stub-desktop",
    /** Pause between the fake task's steps. */
    private val stepMs: Long = 800,
) {
    var port: Int = port
        private set
    val url: String get() = "ws://127.0.0.1:$port"

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }
    private val ed = StubCrypto.edPair()
    private val kh = StubCrypto.khPair()
    private val edB64 = StubCrypto.b64(ed.public.encoded)
    private val khB64 = StubCrypto.b64(kh.public.encoded)
    private val seq = AtomicLong(0)
    /** Every piece of state is touched on this one thread. */
    private val exec = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "runner-stub").apply { isDaemon = true } }

    private var server: MockWebServer? = null
    private val links = CopyOnWriteArrayList<Link>()

    private class Code(val nonce: ByteArray, var usedBy: String? = null)
    private class Phone(val edB64: String, val key: ByteArray)
    private val codes = HashMap<String, Code>()
    private val phones = HashMap<String, Phone>()

    private class Round(val user: String) {
        var assistant: String? = null
        val steps = mutableListOf<ActivityL2RoundsItemStagesItemStepsItem>()
        var live = true
        val startedAt = System.currentTimeMillis()
        var endedAt: Long? = null
    }
    private class Art(val id: String, val name: String, val kind: ArtifactsListArtifactsItemKind, val bytes: ByteArray, val at: Long)
    private class Sess(val id: String, val title: String) {
        var status = SessionSnapshotSessionsItemStatus.idle
        var summary = ""
        var percent = 0L
        var lastActivityAt = System.currentTimeMillis()
        val rounds = mutableListOf<Round>()
        var diff: DiffL3FilesItem? = null
        val artifacts = mutableListOf<Art>()
        var confirm: ConfirmRequest? = null
        var next: ScheduledFuture<*>? = null
        var step = 0
    }
    private val sessions = LinkedHashMap<String, Sess>()
    private val sessionCounter = AtomicInteger(0)

    private val automations = mutableListOf(
        AutomationsListAutomationsItem("auto-1", "每天整理下载文件夹", "每天 09:00", enabled = true),
        AutomationsListAutomationsItem("auto-2", "周五写周报草稿", "每周五 17:00", enabled = false),
    )

    // ── 启停 ──────────────────────────────────────────

    fun start(): RunnerStub {
        // A free port is picked below the ephemeral range: while the stand-in is down, the app's
        // redials to an ephemeral port can connect to themselves and hold it. A restart may also
        // find its port not yet released: retry for a few seconds.
        val pick = port == 0
        var tries = 0
        var s: MockWebServer
        while (true) {
            if (pick) port = (20_000..32_000).random()
            s = MockWebServer()
            s.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(Link())
            }
            try {
                s.start(InetAddress.getByName("127.0.0.1"), port)
                break
            } catch (e: java.net.BindException) {
                if (++tries > 50) throw e
                Thread.sleep(100)
            }
        }
        port = s.port
        server = s
        return this
    }

    /** A desktop going away: every link is closed, then the listener. State is kept. */
    fun stop() {
        dropLinks()
        server?.shutdown()
        server = null
    }

    /** Closes the open links without closing the listener (the desktop hangs up). */
    fun dropLinks() {
        links.forEach { it.ws?.close(1001, "going away") }
        links.clear()
    }

    /** Issues a fresh one-shot pairing code for this desktop. */
    fun pairingCode(): String = onStub {
        val nonce = StubCrypto.random(16)
        val nonceB64 = StubCrypto.b64(nonce)
        codes[nonceB64] = Code(nonce)
        val signed = "$edB64\u0000$khB64\u0000$url\u0000$nonceB64".toByteArray()
        val body = buildJsonObject {
            put("v", 1)
            put("url", url)
            put("name", name)
            put("ed", edB64)
            put("kh", khB64)
            put("nonce", nonceB64)
            put("sig", StubCrypto.b64(StubCrypto.sign(ed.private, signed)))
        }
        "rbpair:" + Base64.getUrlEncoder().withoutPadding().encodeToString(body.toString().toByteArray())
    }

    private fun <T> onStub(block: () -> T): T = exec.submit<T> { block() }.get(5, TimeUnit.SECONDS)

    // ── 链路 ──────────────────────────────────────────

    private inner class Link : WebSocketListener() {
        @Volatile var ws: WebSocket? = null
        var phone: Phone? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            links += this
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            exec.execute { runCatching { handle(this, text) }.onFailure { println("runner stub: ${it.message}") } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            links -= this
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            links -= this
        }
    }

    private fun handle(link: Link, text: String) {
        val raw = json.parseToJsonElement(text).jsonObject
        val env = json.decodeFromJsonElement(Envelope.serializer(), raw)
        if (!env.encrypted) {
            if (env.type == "hello") onHello(link, env) else sendError(link, ErrorCode.badEnvelope, "${env.type} 必须加密")
            return
        }
        val phone = link.phone ?: return sendError(link, ErrorCode.notPaired, "先完成握手")
        val enc = env.payload.enc ?: return sendError(link, ErrorCode.badEnvelope, "缺 enc")
        val msg = runCatching {
            json.parseToJsonElement(String(StubCrypto.open(phone.key, StubCrypto.unb64(enc.nonce), StubCrypto.unb64(enc.ciphertext))))
        }.getOrElse { return sendError(link, ErrorCode.decryptFailed, "解不开这一帧") }
        when (env.type) {
            "listSessions" -> push("sessionSnapshot", SessionSnapshot.serializer(), SessionSnapshot(sessions.values.reversed().map { snapshotOf(it) }))
            "startTask" -> onStartTask(json.decodeFromJsonElement(StartTask.serializer(), msg))
            "cancelTask" -> sessions[json.decodeFromJsonElement(CancelTask.serializer(), msg).taskId]?.let { cancel(it) }
            "confirmResponse" -> {
                val encObj = raw["payload"]!!.jsonObject["enc"]!!
                val input = StubCrypto.signatureInput(env.type, env.seq, env.taskId, JsonObject(mapOf("enc" to encObj)))
                val sig = env.sig
                val ok = sig != null && sig.device == phone.edB64 &&
                    StubCrypto.verify(StubCrypto.edPublic(phone.edB64), input, runCatching { StubCrypto.unb64(sig.value) }.getOrDefault(ByteArray(0)))
                if (!ok) return sendError(link, ErrorCode.signatureInvalid, "确认回复的签名对不上，没采纳")
                onDecision(json.decodeFromJsonElement(ConfirmResponse.serializer(), msg))
            }
            "activityFetch" -> sessions[json.decodeFromJsonElement(ActivityFetch.serializer(), msg).taskId]?.let { pushDetail(it) }
            "artifactFetch" -> onFetch(json.decodeFromJsonElement(ArtifactFetch.serializer(), msg))
            "automationFetch" -> pushAutomations()
            "automationToggle" -> {
                val t = json.decodeFromJsonElement(AutomationToggle.serializer(), msg)
                val i = automations.indexOfFirst { it.id == t.taskId }
                if (i >= 0) automations[i] = automations[i].copy(enabled = t.enabled)
                pushAutomations()
            }
            else -> sendError(link, ErrorCode.capabilityMissing, "不支持 ${env.type}")
        }
    }

    private fun onHello(link: Link, env: Envelope) {
        val client = json.decodeFromJsonElement(Hello.serializer(), env.payload.msg!!).client
        val phoneEd = client.deviceCredential ?: return sendError(link, ErrorCode.pairingKeyMissing, "手机没带身份公钥")
        val code = client.pairingNonce?.let { codes[it] }
        if (code != null && code.usedBy == null) {
            // 新配对：手机须对「本机公钥 ‖ 配对 nonce」签名。
            val sig = env.sig ?: return sendError(link, ErrorCode.pairingKeyMissing, "配对请求没带签名")
            val ok = sig.device == phoneEd && StubCrypto.verify(
                StubCrypto.edPublic(phoneEd), ed.public.encoded + code.nonce, StubCrypto.unb64(sig.value),
            )
            if (!ok) return sendError(link, ErrorCode.pairingKeyInvalid, "配对签名对不上，请重新扫码")
            val phoneKh = client.keyExchangeCredential ?: return sendError(link, ErrorCode.pairingKeyMissing, "手机没带协商公钥")
            phones[phoneEd] = Phone(phoneEd, StubCrypto.sessionKey(kh.private, StubCrypto.khPublic(phoneKh), code.nonce))
            code.usedBy = phoneEd
        } else if (code != null && code.usedBy != phoneEd) {
            return sendError(link, ErrorCode.pairingUsed, "这张配对码已经用过了，请在电脑上重新取一张")
        }
        val phone = phones[phoneEd]
        if (phone == null) {
            val ack = HelloAck(backend(), paired = false, declined = HelloAckDeclined(HelloAckDeclinedReason.notPaired, "这台电脑还不认识这部手机，请扫电脑上的配对码"))
            return sendPlain(link, "helloAck", HelloAck.serializer(), ack)
        }
        link.phone = phone
        sendPlain(link, "helloAck", HelloAck.serializer(), HelloAck(backend(), paired = true, serverTime = System.currentTimeMillis()))
    }

    private fun backend() = HelloAckBackend(
        protocolVersion = "1.0.0",
        backendType = HelloAckBackendBackendType.desktop,
        backendName = name,
        routes = listOf(HelloAckBackendRoutesItem.lan),
        supports = listOf(
            HelloAckBackendSupportsItem.progressL3Diff, HelloAckBackendSupportsItem.artifactFetch,
            HelloAckBackendSupportsItem.e2eEncryption, HelloAckBackendSupportsItem.automations,
        ),
        deviceCredential = edB64,
        keyExchangeCredential = khB64,
    )

    // ── 假任务 ─────────────────────────────────────────

    private fun onStartTask(req: StartTask) {
        val existing = req.sessionId?.let { sessions[it] }
        if (existing != null && existing.next != null) {
            return push("taskAck", TaskAck.serializer(), TaskAck(accepted = true, clientRequestId = req.clientRequestId, taskId = existing.id, sessionId = existing.id, deduped = true))
        }
        val sess = existing ?: Sess("s-${sessionCounter.incrementAndGet()}", req.instruction.take(24)).also { sessions[it.id] = it }
        sess.rounds += Round(req.instruction)
        sess.step = 0
        push("taskAck", TaskAck.serializer(), TaskAck(accepted = true, clientRequestId = req.clientRequestId, taskId = sess.id, sessionId = sess.id))
        advance(sess)
    }

    private fun schedule(sess: Sess) {
        sess.next = exec.schedule({ advance(sess) }, stepMs, TimeUnit.MILLISECONDS)
    }

    /** One step of the fake task; everything it reports is computed from the round's text. */
    private fun advance(sess: Sess) {
        val round = sess.rounds.last()
        val words = words(round.user)
        val slug = slug(round.user)
        when (sess.step++) {
            0 -> {
                round.steps += step("read", "读任务：${round.user.take(40)}", ActivityL2RoundsItemStagesItemStepsItemStatus.ok)
                progress(sess, SessionSnapshotSessionsItemStatus.planning, 10, "读懂任务（${words.size} 个词）")
                schedule(sess)
            }
            1 -> {
                val lines = listOf("# ${round.user}", "") + words.map { "- $it" }
                sess.diff = DiffL3FilesItem(
                    path = "notes/$slug.md", added = lines.size.toLong(), deleted = 0, binary = false,
                    hunks = listOf(DiffL3FilesItemHunksItem(0, 1, lines.map { DiffL3FilesItemHunksItemLinesItem(DiffL3FilesItemHunksItemLinesItemOp.add, it) })),
                )
                round.steps += step("edit", "写 notes/$slug.md", ActivityL2RoundsItemStagesItemStepsItemStatus.ok, path = "notes/$slug.md")
                progress(sess, SessionSnapshotSessionsItemStatus.running, 40, "改了 1 个文件 +${lines.size}")
                schedule(sess)
            }
            2 -> {
                val c = ConfirmRequest(
                    confirmationId = "cfm-${sess.id}-${sess.rounds.size}", taskId = sess.id,
                    action = "生成产物 $slug.txt", target = "artifacts/$slug.txt", risk = ConfirmRequestRisk.warn,
                    riskNote = "会在电脑上新建一个文件", rollbackable = true, expiresAt = System.currentTimeMillis() + 600_000,
                )
                sess.confirm = c
                round.steps += step("ask", "等你批准：${c.action}", ActivityL2RoundsItemStagesItemStepsItemStatus.running)
                progress(sess, SessionSnapshotSessionsItemStatus.awaitingConfirm, 60, "等你批准一个操作")
                push("confirmRequest", ConfirmRequest.serializer(), c, sess.id)
                sess.next = null
            }
            3 -> {
                val content = buildString {
                    appendLine("任务：${round.user}")
                    appendLine("词数：${words.size}")
                    words.forEachIndexed { i, w -> appendLine("${i + 1}. $w") }
                }.toByteArray()
                sess.artifacts.removeAll { it.name == "$slug.txt" }
                sess.artifacts += Art("art-${sess.id}-${sess.rounds.size}", "$slug.txt", ArtifactsListArtifactsItemKind.doc, content, System.currentTimeMillis())
                round.steps += step("write", "写出 $slug.txt", ActivityL2RoundsItemStagesItemStepsItemStatus.ok, path = "artifacts/$slug.txt")
                progress(sess, SessionSnapshotSessionsItemStatus.running, 80, "产物已生成")
                push("artifactsList", ArtifactsList.serializer(), artifactsOf(sess), sess.id)
                schedule(sess)
            }
            else -> finish(sess, SessionSnapshotSessionsItemStatus.done, "完成：写了 notes/$slug.md 和 $slug.txt")
        }
    }

    private fun onDecision(r: ConfirmResponse) {
        val sess = sessions.values.firstOrNull { it.confirm?.confirmationId == r.confirmationId } ?: return
        sess.confirm = null
        val allowed = r.decision == ConfirmResponseDecision.allow
        push("confirmResolved", ConfirmResolved.serializer(), ConfirmResolved(r.confirmationId, if (allowed) ConfirmResolvedOutcome.allowed else ConfirmResolvedOutcome.denied, "phone", System.currentTimeMillis()), sess.id)
        val round = sess.rounds.last()
        round.steps[round.steps.lastIndex] = round.steps.last().copy(
            status = if (allowed) ActivityL2RoundsItemStagesItemStepsItemStatus.ok else ActivityL2RoundsItemStagesItemStepsItemStatus.skipped,
        )
        if (allowed) advance(sess) else finish(sess, SessionSnapshotSessionsItemStatus.cancelled, "你拒绝了，没生成产物")
    }

    private fun cancel(sess: Sess) {
        sess.next?.cancel(false)
        sess.confirm?.let {
            push("confirmResolved", ConfirmResolved.serializer(), ConfirmResolved(it.confirmationId, ConfirmResolvedOutcome.taskEnded), sess.id)
        }
        sess.confirm = null
        finish(sess, SessionSnapshotSessionsItemStatus.cancelled, "已取消")
    }

    private fun finish(sess: Sess, status: SessionSnapshotSessionsItemStatus, say: String) {
        val round = sess.rounds.last()
        round.assistant = say
        round.live = false
        round.endedAt = System.currentTimeMillis()
        sess.next = null
        progress(sess, status, if (status == SessionSnapshotSessionsItemStatus.done) 100 else sess.percent, say)
    }

    private fun progress(sess: Sess, status: SessionSnapshotSessionsItemStatus, percent: Long, summary: String) {
        sess.status = status
        sess.percent = percent
        sess.summary = summary
        sess.lastActivityAt = System.currentTimeMillis()
        val metrics = ProgressL1Metrics(
            summary, percent, sess.diff?.let { ProgressL1MetricsDiff(it.added ?: 0, it.deleted ?: 0, 1) },
            System.currentTimeMillis() - sess.rounds.last().startedAt, sess.step.toLong(), 5,
        )
        push("progressL1", ProgressL1.serializer(), ProgressL1(sess.id, ProgressL1State.valueOf(status.name), metrics), sess.id)
        pushDetail(sess)
    }

    private fun pushDetail(sess: Sess) {
        push("activityL2", ActivityL2.serializer(), activityOf(sess), sess.id)
        sess.diff?.let { push("diffL3", DiffL3.serializer(), DiffL3(sess.id, listOf(it)), sess.id) }
        push("artifactsList", ArtifactsList.serializer(), artifactsOf(sess), sess.id)
    }

    private fun onFetch(f: ArtifactFetch) {
        val art = sessions.values.flatMap { it.artifacts }.firstOrNull { it.id == f.artifactId } ?: return
        val all = art.bytes
        val end = if (f.mode == ArtifactFetchMode.preview) minOf(all.size, PREVIEW_BYTES) else all.size
        var off = (f.offset ?: 0L).toInt().coerceIn(0, end)
        do {
            val upto = minOf(end, off + CHUNK_BYTES)
            push("artifactChunk", ArtifactChunk.serializer(), ArtifactChunk(art.id, off.toLong(), StubCrypto.b64(all.copyOfRange(off, upto)), all.size.toLong(), upto >= end))
            off = upto
        } while (off < end)
    }

    private fun pushAutomations() = push("automationsList", AutomationsList.serializer(), AutomationsList(automations.toList()))

    // ── 线上形状 ───────────────────────────────────────

    private fun step(id: String, title: String, status: ActivityL2RoundsItemStagesItemStepsItemStatus, path: String? = null) =
        ActivityL2RoundsItemStagesItemStepsItem(id, title, status, path = path, elapsedMs = stepMs)

    private fun activityOf(sess: Sess): ActivityL2 {
        val rounds = sess.rounds.mapIndexed { i, r ->
            val stage = ActivityL2RoundsItemStagesItem(
                "r${i + 1}", r.user.take(24), r.live, (r.endedAt ?: System.currentTimeMillis()) - r.startedAt,
                sess.diff?.takeIf { r === sess.rounds.last() }?.let { ActivityL2RoundsItemStagesItemDiff(it.added ?: 0, it.deleted ?: 0, 1) },
                r.steps.toList(),
            )
            ActivityL2RoundsItem(r.user, r.assistant, listOf(stage), r.endedAt, r.endedAt?.let { (it - r.startedAt) / 1000 })
        }
        val last = rounds.last().stages.first()
        val stages = listOf(
            ActivityL2StagesItem(
                last.id, last.title, last.live, last.elapsedMs, null,
                last.steps?.map { ActivityL2StagesItemStepsItem(it.id, it.title, ActivityL2StagesItemStepsItemStatus.valueOf(it.status.name), it.command, it.path, it.elapsedMs) },
            ),
        )
        val say = sess.rounds.flatMap { r ->
            listOfNotNull(ActivityL2SayItem(ActivityL2SayItemRole.user, r.user), r.assistant?.let { ActivityL2SayItem(ActivityL2SayItemRole.assistant, it) })
        }
        return ActivityL2(sess.id, stages, say, rounds = rounds)
    }

    private fun artifactsOf(sess: Sess) = ArtifactsList(
        sess.id,
        sess.artifacts.map { ArtifactsListArtifactsItem(it.id, it.name, it.kind, ArtifactsListArtifactsItemStatus.ready, it.bytes.size.toLong(), it.at) },
    )

    private fun snapshotOf(s: Sess) = SessionSnapshotSessionsItem(
        id = s.id, title = s.title, status = s.status, backend = SessionSnapshotSessionsItemBackend.desktop,
        lastActivityAt = s.lastActivityAt, subtitle = s.summary, artifactCount = s.artifacts.size.toLong(),
        progress = SessionSnapshotSessionsItemProgress(s.summary, s.percent, s.diff?.let { SessionSnapshotSessionsItemProgressDiff(it.added ?: 0, it.deleted ?: 0, 1) }),
        pendingConfirmations = if (s.confirm != null) 1 else 0,
    )

    // ── 发帧 ───────────────────────────────────────────

    private fun <T> push(type: String, serializer: KSerializer<T>, value: T, sessionId: String? = null) {
        val msg = json.encodeToJsonElement(serializer, value)
        links.filter { it.phone != null }.forEach { sendSealed(it, type, msg, sessionId) }
    }

    private fun sendSealed(link: Link, type: String, msg: JsonElement, sessionId: String?) {
        val key = link.phone?.key ?: return
        val (nonce, ct) = StubCrypto.seal(key, msg.toString().toByteArray())
        val env = Envelope(
            type = type, seq = seq.incrementAndGet(), taskId = sessionId, sessionId = sessionId, ts = System.currentTimeMillis(),
            payload = Payload(enc = EncryptedBody("AES-256-GCM", StubCrypto.b64(nonce), StubCrypto.b64(ct), StubCrypto.keyId(key), type)),
            encrypted = true,
        )
        link.ws?.send(json.encodeToString(Envelope.serializer(), env))
    }

    private fun <T> sendPlain(link: Link, type: String, serializer: KSerializer<T>, value: T) {
        val env = Envelope(type = type, seq = seq.incrementAndGet(), ts = System.currentTimeMillis(), payload = Payload(msg = json.encodeToJsonElement(serializer, value)), encrypted = false)
        link.ws?.send(json.encodeToString(Envelope.serializer(), env))
    }

    private fun sendError(link: Link, code: ErrorCode, message: String) =
        sendPlain(link, "error", Error.serializer(), Error(code, message))

    companion object {
        const val DEFAULT_PORT = 45987
        private const val CHUNK_BYTES = 16 * 1024
        private const val PREVIEW_BYTES = 4 * 1024

        private fun words(text: String): List<String> =
            text.split(Regex("[\\s，。,.;；:：!！?？]+")).filter { it.isNotBlank() }

        private fun slug(text: String): String =
            text.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-').take(24).ifBlank { "task" }
    }
}
