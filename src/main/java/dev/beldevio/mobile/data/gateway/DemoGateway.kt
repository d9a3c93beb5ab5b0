/*
 * An in-memory RunnerGateway that plays a scripted demo. All of its state lives in
 * MutableStateFlows: connection, routes, sessions, activity flows, diffs, pending confirmations
 * and artifacts. Collectors get read-only views of these flows. startTask puts a RUNNING session
 * at the head of the list and launches runDemo on the injected scope. runDemo fills in the
 * activity flow and diff, raises progress, then queues one destructive confirmation. Only after
 * that can decide remove the confirmation and move the matching session to DONE or CANCELLED. The
 * started set makes repeated instruction/session pairs return early without launching another run.
 */
package dev.beldevio.mobile.data.gateway

import dev.beldevio.mobile.domain.model.ActivityFlow
import dev.beldevio.mobile.domain.model.ActivityStage
import dev.beldevio.mobile.domain.model.ActivityStep
import dev.beldevio.mobile.domain.model.Artifact
import dev.beldevio.mobile.domain.model.ArtifactKind
import dev.beldevio.mobile.domain.model.BackendType
import dev.beldevio.mobile.domain.model.CodeDiff
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.Decision
import dev.beldevio.mobile.domain.model.DeviceEntry
import dev.beldevio.mobile.domain.model.DiffFile
import dev.beldevio.mobile.domain.model.DiffHunk
import dev.beldevio.mobile.domain.model.DiffLine
import dev.beldevio.mobile.domain.model.DiffOp
import dev.beldevio.mobile.domain.model.NetDiff
import dev.beldevio.mobile.domain.model.ProgressL1
import dev.beldevio.mobile.domain.model.RiskLevel
import dev.beldevio.mobile.domain.model.RouteKind
import dev.beldevio.mobile.domain.model.RouteState
import dev.beldevio.mobile.domain.model.RouteStatus
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.model.SessionSummary
import dev.beldevio.mobile.domain.model.StepStatus
import dev.beldevio.mobile.domain.model.TaskState
import dev.beldevio.mobile.domain.repo.ArtifactBytes
import dev.beldevio.mobile.domain.repo.PairingOutcome
import dev.beldevio.mobile.domain.repo.RunnerGateway
import dev.beldevio.mobile.domain.repo.StartResult
import dev.beldevio.mobile.domain.state.TaskEvent
import dev.beldevio.mobile.domain.state.TaskStateMachine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.launch

/**
 * 可运行的内存版 RunnerGateway，用于演示：
 *  - 启动即显示「已连接 · work-desktop（演示）」；
 *  - 派发指令会把任务逐步推到「等待确认」，给出一个删除备份文件的确认卡，
 *    用户点「允许/拒绝」后任务收尾。
 */
class DemoGateway internal constructor(
    private val scope: CoroutineScope,
) : RunnerGateway {

    /**
     * Starts out Connected, so the UI shows a connected device before connect is ever called.
     */
    private val _connection = MutableStateFlow<ConnectionState>(
        ConnectionState.Connected(
            route = RouteKind.LAN,
            backend = BackendType.DESKTOP,
            backendName = "work-desktop（演示）",
        ),
    )
    /**
     * asStateFlow gives a read-only view, and a new collector gets the current value at once.
     */
    override val connection: Flow<ConnectionState> = _connection.asStateFlow()

    /**
     * Only LAN is connected and the other two routes stay UNCONFIGURED. Nothing in this class
     * writes _routes again.
     */
    private val _routes = MutableStateFlow<List<RouteStatus>>(
        listOf(
            RouteStatus(RouteKind.LAN, RouteState.CONNECTED, "同一 WiFi · 最省事"),
            RouteStatus(
                RouteKind.CLOUD_RELAY,
                RouteState.UNCONFIGURED,
                detail = "出门也能连 · 端到端加密（v1.5）",
            ),
            RouteStatus(
                RouteKind.SELF_HOSTED_RELAY,
                RouteState.UNCONFIGURED,
                detail = "极客 / 企业可选",
            ),
        ),
    )
    override val routes: Flow<List<RouteStatus>> = _routes.asStateFlow()

    /**
     * Sessions are kept newest-first: startTask prepends, and sessionUpdates reads only the head
     * of this list.
     */
    private val sessions =
        MutableStateFlow<List<SessionSummary>>(demoSessions())
    /**
     * Keyed by task id and filled only by runDemo. Lookups for a task that has not been filled yet
     * fall back to an empty placeholder in activity().
     */
    private val flows = MutableStateFlow<Map<String, ActivityFlow>>(emptyMap())
    private val diffs = MutableStateFlow<Map<String, CodeDiff>>(emptyMap())
    /**
     * Pending confirmations. runDemo appends to this list, and decide and cancelTask remove
     * entries by filtering.
     */
    private val confirmQueue = MutableStateFlow<List<Confirmation>>(emptyList())
    /**
     * Only "sess-2" has artifacts, and no code here adds keys, so every other session reports an
     * empty list.
     */
    private val artifactMap =
        MutableStateFlow<Map<String, List<Artifact>>>(
            mapOf("sess-2" to demoArtifacts()),
        )

    /**
     * There is no replay, so a subscriber that arrives late misses earlier bubbles. The buffer of
     * 8 lets emit return without waiting on slow collectors until eight bubbles are pending.
     */
    private val _echoes =
        MutableSharedFlow<SayBubble>(extraBufferCapacity = 8)
    override val chatEchoes: Flow<SayBubble> = _echoes.asSharedFlow()

    /**
     * Holds "instruction@sessionId" keys and is never cleared. Each pair starts a demo run at most
     * once per instance.
     */
    private val started = mutableSetOf<String>()

    /**
     * Task id and session id of the run started for each key in started.
     */
    private val startedIds = mutableMapOf<String, Pair<String, String>>()

    /**
     * Demo runs by task id, so cancelTask can stop the matching run.
     */
    private val demoJobs = mutableMapOf<String, Job>()

    /**
     * The same flow as sessions, typed as a read-only StateFlow so callers can read .value
     * directly.
     */
    val snapshot: StateFlow<List<SessionSummary>> get() = sessions

    /**
     * deviceId is ignored. The caller is suspended about 400 ms while the state goes Pairing, then
     * Connected.
     */
    override suspend fun connect(deviceId: String) {
        // 模拟配对→连接的延迟。
        _connection.value = ConnectionState.Pairing
        kotlinx.coroutines.delay(400)
        _connection.value = ConnectionState.Connected(
            route = RouteKind.LAN,
            backend = BackendType.DESKTOP,
            backendName = "work-desktop（演示）",
        )
    }

    override suspend fun disconnect() {
        _connection.value = ConnectionState.Unpaired
    }

    /**
     * Returns the list as it is at call time, not a live view.
     */
    override suspend fun sessions(): List<SessionSummary> = sessions.value

    /**
     * Emits the head session each time the list changes. An empty list emits nothing, because
     * firstOrNull gives null and mapNotNull drops it.
     */
    override fun sessionUpdates(): Flow<SessionSummary> = sessions.mapNotNull { it.firstOrNull() }

    override suspend fun startTask(instruction: String, sessionId: String?): StartResult {
        // A null sessionId becomes the literal text "null". For example, instruction "fix" with no
        // session gives the key "fix@null".
        val key = "$instruction@$sessionId"
        if (key in started) {
            // A duplicate gets the task id and session id of the original run. No
            // session is changed and no demo run is launched.
            val (priorTaskId, priorSessionId) = startedIds.getValue(key)
            return StartResult.Accepted(taskId = priorTaskId, sessionId = priorSessionId, deduped = true)
        }
        started.add(key)

        // The id comes from the set size after the add: the first new key gives "task-demo-1" and
        // the second gives "task-demo-2".
        val taskId = "task-demo-${started.size}"
        // With no sessionId the task id doubles as the session id. The title keeps the first 24
        // characters of the instruction.
        val summary = SessionSummary(
            id = sessionId ?: taskId,
            title = instruction.take(24),
            status = SessionStatus.RUNNING,
            backend = BackendType.DESKTOP,
            lastActivityAt = System.currentTimeMillis(),
            subtitle = "正在跑第 3 步 · 执行单元测试…",
            artifactCount = 0,
            progress = demoProgress(taskId, 62, TaskState.RUNNING),
            pendingConfirmations = 0,
        )

        // Any existing entry with the same id is dropped, so restarting in a known session
        // replaces it and moves it to the front.
        sessions.value = listOf(summary) + sessions.value.filter { it.id != summary.id }
        startedIds[key] = taskId to summary.id

        // The run goes on after startTask returns and stops if the injected scope or the task is cancelled.
        demoJobs[taskId] = scope.launch {
            runDemo(taskId, summary.id)
        }

        return StartResult.Accepted(taskId = taskId, sessionId = summary.id, deduped = false)
    }

    /**
     * 推进演示剧本：执行 → 等待确认（删除备份文件）。
     */
    private suspend fun runDemo(taskId: String, sessionId: String) {
        // After 600 ms the task's scripted activity flow and diff are stored, so activity() and
        // diff() start emitting real content.
        kotlinx.coroutines.delay(600)
        flows.value = flows.value + (taskId to demoFlow(taskId))
        diffs.value = diffs.value + (taskId to demoDiff(taskId))

        // 把进度推进到执行阶段中段
        val sc = 74
        // Matches by session id or progress task id, and sets percent to 74 with this text as
        // both subtitle and progress summary.
        updateProgress(taskId, sc, TaskState.RUNNING, "正在跑第 4 步 · 生成报表")

        // After another 900 ms the confirmation is posted. Each run gets its own id derived
        // from the task id.
        kotlinx.coroutines.delay(900)
        // 推一个需要确认的破坏性操作
        val confirmation = Confirmation(
            id = "cfm-demo-${taskId.removePrefix("task-demo-")}",
            taskId = taskId,
            action = "要删除 3 个旧备份文件",
            target = "backup/*.xlsx.bak（共 3 个，约 12 MB）",
            risk = RiskLevel.DESTRUCTIVE,
            riskNote = "删除后无法恢复，且不在本轮快照回退范围内。",
            rollbackable = false,
            expiresAt = System.currentTimeMillis() + 120_000,
        )
        confirmQueue.value = confirmQueue.value + confirmation
        // Progress stays at 74 but its state changes to AWAITING_CONFIRM. Status and pending count are
        // set separately below.
        updateProgress(taskId, 74, TaskState.AWAITING_CONFIRM, "等你批准一个删除操作")
        // Matches by session id only, unlike updateProgress, which also matches on the progress
        // task id.
        bumpSession(sessionId) { it.copy(status = SessionStatus.AWAITING_CONFIRM, subtitle = "等你批准一个删除操作", pendingConfirmations = 1) }
    }

    /**
     * Does nothing if no session belongs to the task. Otherwise it rebuilds progress from
     * demoProgress, so every field but taskId, percent, state and summary is reset to the demo
     * constants.
     */
    private fun updateProgress(taskId: String, percent: Int, state: TaskState, summary: String) {
        val session = sessions.value.firstOrNull { it.id == taskId || it.progress?.taskId == taskId } ?: return
        sessions.value = sessions.value.map {
            if (it.id == session.id) it.copy(
                subtitle = summary,
                progress = demoProgress(taskId, percent, state).copy(summary = summary),
            ) else it
        }
    }

    /**
     * Applies f to every session with this id and leaves the rest unchanged.
     */
    private fun bumpSession(id: String, f: (SessionSummary) -> SessionSummary) {
        sessions.value = sessions.value.map { if (it.id == id) f(it) else it }
    }

    /**
     * Pending confirmations for the task are dropped. Sessions are matched only by progress task
     * id, and their progress object is left as it was.
     */
    override suspend fun cancelTask(taskId: String) {
        demoJobs.remove(taskId)?.cancel()
        confirmQueue.value = confirmQueue.value.filter { it.taskId != taskId }
        sessions.value = sessions.value.map { s ->
            if (s.progress?.taskId == taskId) {
                s.copy(status = SessionStatus.CANCELLED, subtitle = "已取消", pendingConfirmations = 0)
            } else s
        }
    }

    /**
     * Never emits null. A task with nothing recorded yet yields an empty flow with
     * truncated set to false.
     */
    override fun activity(taskId: String): Flow<ActivityFlow> =
        flows.map { it[taskId] ?: ActivityFlow(taskId, emptyList(), emptyList(), truncated = false) }

    /**
     * Like activity(): an unknown task gives an empty, not-oversize diff instead of null.
     */
    override fun diff(taskId: String): Flow<CodeDiff> =
        diffs.map { it[taskId] ?: CodeDiff(taskId, emptyList(), oversize = false) }

    /**
     * Exposes the backing StateFlow directly, typed only as Flow.
     */
    override fun confirmations(): Flow<List<Confirmation>> = confirmQueue

    override suspend fun decide(confirmationId: String, decision: Decision) {
        // An unknown or already-decided id is a no-op.
        val confirmation = confirmQueue.value.firstOrNull { it.id == confirmationId } ?: return
        confirmQueue.value = confirmQueue.value.filter { it.id != confirmationId }

        // 决策后回到执行/取消，再以终态收尾
        val nextState = if (decision == Decision.ALLOW) TaskState.RUNNING else TaskState.CANCELLED
        // On ALLOW, the final progress state comes from feeding Finished to TaskStateMachine from
        // RUNNING. On deny, CANCELLED is written directly below.
        val state = TaskStateMachine.next(nextState, TaskEvent.Finished)
        val nextStatus = if (decision == Decision.ALLOW) SessionStatus.DONE else SessionStatus.CANCELLED

        // Matches by session id or progress task id. Both outcomes set percent to 100 and clear
        // pendingConfirmations. Only ALLOW sets artifactCount to 1. A session without progress keeps null.
        sessions.value = sessions.value.map { s ->
            if (s.id == confirmation.taskId || s.progress?.taskId == confirmation.taskId) {
                s.copy(
                    status = nextStatus,
                    subtitle = if (decision == Decision.ALLOW) "已完成 · 产物 1 个" else "已取消",
                    artifactCount = if (decision == Decision.ALLOW) 1 else s.artifactCount,
                    progress = s.progress?.copy(
                        state = if (decision == Decision.ALLOW) state else TaskState.CANCELLED,
                        percent = 100,
                        summary = if (decision == Decision.ALLOW) "完成：测试通过，产物已生成" else "已取消",
                    ),
                    pendingConfirmations = 0,
                )
            } else s
        }
    }

    /**
     * Re-emits whenever artifactMap changes. Unknown sessions get an empty list.
     */
    override fun artifacts(sessionId: String): Flow<List<Artifact>> =
        artifactMap.map { it[sessionId] ?: emptyList() }

    /**
     * The name is searched across every session's artifacts and falls back to the id itself. The
     * bytes are always empty, and preview is ignored.
     */
    override suspend fun fetchArtifact(artifactId: String, returnInline: Boolean): ArtifactBytes =
        ArtifactBytes(
            name = artifactMap.value.values.flatten().firstOrNull { it.id == artifactId }?.name ?: artifactId,
            bytes = ByteArray(0),
            mime = "application/octet-stream",
            partial = false,
        )

    /**
     * A fixed pair of devices, whatever the connection state.
     */
    override suspend fun listDevices(): List<DeviceEntry> = listOf(
        DeviceEntry("dev-1", "work-desktop", BackendType.DESKTOP, online = true, paired = true),
        DeviceEntry("dev-2", "studio-mac", BackendType.DESKTOP, online = true, paired = true),
    )

    /**
     * Returns AwaitDesktopApproval at once. 1200 ms later the connection becomes Connected to
     * "studio-mac（演示）", whatever deviceId was given.
     */
    override suspend fun requestPairing(deviceId: String): PairingOutcome {
        scope.launch {
            kotlinx.coroutines.delay(1200)
            _connection.value = ConnectionState.Connected(
                route = RouteKind.LAN,
                backend = BackendType.DESKTOP,
                backendName = "studio-mac（演示）",
            )
        }
        return PairingOutcome.AwaitDesktopApproval
    }

    /**
     * Only the "rbpair:" prefix is checked. A match returns Bound without changing _connection.
     */
    override suspend fun pairByQrCode(payload: String): PairingOutcome =
        if (payload.startsWith("rbpair:")) {
            PairingOutcome.Bound("work-desktop（演示）")
        } else {
            PairingOutcome.Failed("这张配对码读不完整，请在电脑面板重新取一张")
        }

    /**
     * taskId is ignored. The user bubble is emitted first, and the caller is suspended about 300
     * ms until the canned assistant reply follows.
     */
    override suspend fun sendFollowUp(taskId: String, text: String) {
        _echoes.emit(SayBubble(role = SayRole.USER, text = text))
        kotlinx.coroutines.delay(300)
        _echoes.emit(SayBubble(role = SayRole.ASSISTANT, text = "（演示）已收到追问，实际执行由你的电脑完成。"))
    }

    /**
     * Factories that build new demo values on every call. Timestamps are taken when each call
     * runs.
     */
    companion object {

        /**
         * Only taskId, percent and state vary. The summary is fixed here, and updateProgress later
         * replaces it with its summary.
         */
        private fun demoProgress(taskId: String, percent: Int, state: TaskState) =
            ProgressL1(
                taskId = taskId,
                state = state,
                summary = "正在跑第 3 步 · 执行单元测试…",
                percent = percent,
                diff = NetDiff(added = 38, deleted = 12, files = 2),
                elapsedMs = 84_000,
                stepIndex = 3,
                stepTotal = 5,
                batched = false,
            )

        /**
         * lastActivityAt offsets of 60_000, 2_400_000 and 10_800_000 ms put the sessions 1 minute, 40
         * minutes and 3 hours old, which keeps the list newest-first.
         */
        private fun demoSessions(): List<SessionSummary> = listOf(
            SessionSummary(
                id = "sess-2",
                title = "整理季度销售表",
                status = SessionStatus.AWAITING_CONFIRM,
                backend = BackendType.DESKTOP,
                lastActivityAt = System.currentTimeMillis() - 60_000,
                subtitle = "等你批准一个删除操作",
                artifactCount = 0,
                progress = demoProgress("task-2", 74, TaskState.AWAITING_CONFIRM),
                pendingConfirmations = 1,
                projectId = "p-demo-sales",
                projectName = "季度销售表",
            ),
            SessionSummary(
                id = "sess-4",
                title = "把销售表按区域拆开",
                status = SessionStatus.DONE,
                backend = BackendType.DESKTOP,
                lastActivityAt = System.currentTimeMillis() - 2_400_000,
                subtitle = "已完成 · 产物 2 个",
                artifactCount = 2,
                progress = null,
                pendingConfirmations = 0,
                projectId = "p-demo-sales",
                projectName = "季度销售表",
            ),
            SessionSummary(
                id = "sess-3",
                title = "抓取今日 AI 资讯做简报",
                status = SessionStatus.DONE,
                backend = BackendType.DESKTOP,
                lastActivityAt = System.currentTimeMillis() - 10_800_000,
                subtitle = "已完成 · 产物 1 个",
                artifactCount = 1,
                progress = null,
                pendingConfirmations = 0,
            ),
        )

        /**
         * Every task gets the same two stages, the first finished and the second active. Only
         * taskId differs between tasks.
         */
        private fun demoFlow(taskId: String): ActivityFlow = ActivityFlow(
            taskId = taskId,
            stages = listOf(
                ActivityStage(
                    id = "s1",
                    title = "执行 2 步 · 改 1 个文件 +6 −1",
                    live = false,
                    elapsedMs = 18_000,
                    diff = NetDiff(added = 6, deleted = 1, files = 1),
                    steps = listOf(
                        ActivityStep("st1", "读取", StepStatus.OK, command = "read src/auth/login.ts", path = "src/auth/login.ts", elapsedMs = 900),
                        ActivityStep("st2", "编辑：user 为空时提前返回", StepStatus.OK, command = null, path = "src/auth/login.ts", elapsedMs = 1200),
                    ),
                ),
                ActivityStage(
                    id = "s2",
                    title = "正在执行第 3 步 · 跑全量回归",
                    live = true,
                    elapsedMs = 25_000,
                    diff = null,
                    steps = listOf(
                        ActivityStep("st3", "pnpm test", StepStatus.RUNNING, command = "pnpm test --run", path = null, elapsedMs = 25_000),
                    ),
                ),
            ),
            say = listOf(
                SayBubble(SayRole.USER, "帮我修登录那个空指针，跑一遍测试确认。"),
                SayBubble(SayRole.ASSISTANT, "我先定位到 auth.login() 里 user 可能为 null，加一处判空再补测。"),
            ),
            truncated = false,
        )

        private fun demoDiff(taskId: String): CodeDiff = CodeDiff(
            taskId = taskId,
            files = listOf(
                DiffFile(
                    path = "src/auth/login.ts",
                    added = 6,
                    deleted = 1,
                    binary = false,
                    hunks = listOf(
                        DiffHunk(
                            oldStart = 40,
                            newStart = 40,
                            lines = listOf(
                                DiffLine(DiffOp.CTX, "const user = await find(id)"),
                                DiffLine(DiffOp.DEL, "return user.token"),
                                DiffLine(DiffOp.ADD, "if (!user) return { error: \"no-user\" }"),
                                DiffLine(DiffOp.ADD, "return user.token"),
                            ),
                        ),
                    ),
                ),
            ),
            oversize = false,
        )

        /**
         * Sizes are in bytes, for example 2_212_864 is about 2.1 MiB. createdAt is set when the
         * map is built at construction.
         */
        private fun demoArtifacts(): List<Artifact> = listOf(
            Artifact("art-1", "报表Q3.xlsx", ArtifactKind.SPREADSHEET, ready = true, bytes = 2_212_864, updatedAt = System.currentTimeMillis()),
            Artifact("art-2", "季度纪要.pdf", ArtifactKind.PDF, ready = true, bytes = 491_520, updatedAt = System.currentTimeMillis()),
            Artifact("art-3", "趋势图.png", ArtifactKind.IMAGE, ready = true, bytes = 98_304, updatedAt = System.currentTimeMillis()),
        )
    }
}
