/*
 * Converts the runner's generated wire contract types into the app's domain models, plus two
 * helpers that rewrite raw JSON status strings. Each mapper is a pure function over its input with
 * no shared state, so call order never matters. Nullable wire fields are replaced with concrete
 * defaults (zero, false, empty list, empty string, or true for rollbackable), and most enum
 * mappings are exhaustive `when` expressions, so a renamed contract constant stops compilation.
 * Nested activity data passes through helpers: `l2` maps top-level stages with `stage()`, and
 * round stages are first rebuilt as the stage wire type by `roundStage` so they share that same
 * path.
 */
package dev.beldevio.mobile.data.protocol

import dev.beldevio.mobile.domain.model.ActivityFlow
import dev.beldevio.mobile.domain.model.ActivityRound
import dev.beldevio.mobile.domain.model.ActivityStage
import dev.beldevio.mobile.domain.model.ActivityStep
import dev.beldevio.mobile.domain.model.Artifact
import dev.beldevio.mobile.domain.model.ArtifactKind
import dev.beldevio.mobile.domain.model.BackendType
import dev.beldevio.mobile.domain.model.CodeDiff
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.domain.model.DiffFile
import dev.beldevio.mobile.domain.model.DiffHunk
import dev.beldevio.mobile.domain.model.DiffLine
import dev.beldevio.mobile.domain.model.DiffOp
import dev.beldevio.mobile.domain.model.NetDiff
import dev.beldevio.mobile.domain.model.ProgressL1
import dev.beldevio.mobile.domain.model.RiskLevel
import dev.beldevio.mobile.domain.model.RouteKind
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.model.SessionSummary
import dev.beldevio.mobile.domain.model.StepStatus
import dev.beldevio.mobile.domain.model.TaskState
import dev.beldevio.mobile.domain.model.WireStatus
import dev.beldevio.runner.contract.ActivityL2
import dev.beldevio.runner.contract.ActivityL2RoundsItemStagesItem
import dev.beldevio.runner.contract.ActivityL2SayItemRole
import dev.beldevio.runner.contract.ActivityL2StagesItem
import dev.beldevio.runner.contract.ActivityL2StagesItemDiff
import dev.beldevio.runner.contract.ActivityL2StagesItemStepsItem
import dev.beldevio.runner.contract.ActivityL2StagesItemStepsItemStatus
import dev.beldevio.runner.contract.ArtifactChunk
import dev.beldevio.runner.contract.ArtifactsListArtifactsItem
import dev.beldevio.runner.contract.ArtifactsListArtifactsItemKind
import dev.beldevio.runner.contract.ArtifactsListArtifactsItemStatus
import dev.beldevio.runner.contract.ConfirmRequest
import dev.beldevio.runner.contract.ConfirmRequestRisk
import dev.beldevio.runner.contract.DiffL3
import dev.beldevio.runner.contract.DiffL3FilesItemHunksItemLinesItemOp
import dev.beldevio.runner.contract.HelloAckBackend
import dev.beldevio.runner.contract.HelloAckBackendRoutesItem
import dev.beldevio.runner.contract.ProgressL1State
import dev.beldevio.runner.contract.SessionSnapshotSessionsItem
import dev.beldevio.runner.contract.SessionSnapshotSessionsItemBackend
import dev.beldevio.runner.contract.SessionSnapshotSessionsItemStatus

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Wire ↔ domain 映射。
 *
 * wire 可空字段在此换成 domain 的具体默认值；枚举按分支穷尽映射。
 */
object ProtocolMapper {

    /**
     * Exhaustive over the three route constants; a null input yields null rather than a default,
     * which lets `routes` filter it out.
     */
    fun route(wire: HelloAckBackendRoutesItem?): RouteKind? = when (wire) {
        HelloAckBackendRoutesItem.lan -> RouteKind.LAN
        HelloAckBackendRoutesItem.cloudRelay -> RouteKind.CLOUD_RELAY
        HelloAckBackendRoutesItem.selfHostedRelay -> RouteKind.SELF_HOSTED_RELAY
        null -> null
    }

    /**
     * `mapNotNull` drops entries that `route` maps to null, so `[lan, null, cloudRelay]` becomes
     * `[LAN, CLOUD_RELAY]` with the order kept.
     */
    fun routes(wire: HelloAckBackend): List<RouteKind> = wire.routes.mapNotNull { route(it) }

    /**
     * Capabilities are exposed as each `supports` entry's `name`, and a missing `supports` list
     * gives an empty list, never null.
     */
    fun capabilities(wire: HelloAckBackend): List<String> =
        wire.supports?.map { it.name } ?: emptyList()

    /**
     * Display fallback label used whenever the backend sends no name.
     */
    fun backendName(wire: HelloAckBackend): String = wire.backendName ?: "后端"

    /**
     * Unlike the other enum mappers this uses `else`: only `cloud` becomes CLOUD, while a null
     * backend and every other constant become DESKTOP, and a new wire constant compiles silently
     * into DESKTOP.
     */
    fun backendType(wire: SessionSnapshotSessionsItemBackend?): BackendType = when (wire) {
        SessionSnapshotSessionsItemBackend.cloud -> BackendType.CLOUD
        else -> BackendType.DESKTOP
    }

    /**
     * No `else` branch, so a constant added to `ProgressL1State` turns into a compile error here
     * instead of a runtime fallback.
     */
    fun taskState(wire: ProgressL1State): TaskState = when (wire) {
        ProgressL1State.idle -> TaskState.IDLE
        ProgressL1State.planning -> TaskState.PLANNING
        ProgressL1State.running -> TaskState.RUNNING
        ProgressL1State.awaitingConfirm -> TaskState.AWAITING_CONFIRM
        ProgressL1State.done -> TaskState.DONE
        ProgressL1State.failed -> TaskState.FAILED
        ProgressL1State.cancelled -> TaskState.CANCELLED
    }

    // ── 编译期穷尽映射（不用 `valueOf`，命名漂移时契约再生成会编译报错，
    //    不会 silently 崩运行时）──
    private fun sessionStatus(wire: SessionSnapshotSessionsItemStatus): SessionStatus = when (wire) {
        SessionSnapshotSessionsItemStatus.idle -> SessionStatus.IDLE
        SessionSnapshotSessionsItemStatus.planning -> SessionStatus.PLANNING
        SessionSnapshotSessionsItemStatus.running -> SessionStatus.RUNNING
        SessionSnapshotSessionsItemStatus.awaitingConfirm -> SessionStatus.AWAITING_CONFIRM
        SessionSnapshotSessionsItemStatus.done -> SessionStatus.DONE
        SessionSnapshotSessionsItemStatus.failed -> SessionStatus.FAILED
        SessionSnapshotSessionsItemStatus.cancelled -> SessionStatus.CANCELLED
    }
    /**
     * Used only by `stage()`; round-stage steps reach it after `roundStage` rebuilds their status
     * by name.
     */
    private fun stepStatus(wire: ActivityL2StagesItemStepsItemStatus): StepStatus = when (wire) {
        ActivityL2StagesItemStepsItemStatus.pending -> StepStatus.PENDING
        ActivityL2StagesItemStepsItemStatus.ok -> StepStatus.OK
        ActivityL2StagesItemStepsItemStatus.running -> StepStatus.RUNNING
        ActivityL2StagesItemStepsItemStatus.failed -> StepStatus.FAILED
        ActivityL2StagesItemStepsItemStatus.skipped -> StepStatus.SKIPPED
    }

    /**
     * RTT 原值 → 展示值。`null` 或非正值 → `null`，不渲染 `0ms`。
     */
    fun rttOrNull(raw: Long?): Long? = raw?.takeIf { it > 0L }

    /**
     * `percent` is a Long on the wire and is narrowed with `toInt()`. Missing elapsed time, step
     * index and step total become 0. The diff stays null when absent, but a present diff with no
     * `files` count gets 0 files, e.g. added=5, deleted=2, files=null gives NetDiff(5, 2, 0).
     * `batched` defaults to false.
     */
    fun l1(wire: dev.beldevio.runner.contract.ProgressL1): ProgressL1 = ProgressL1(
        taskId = wire.taskId,
        state = taskState(wire.state),
        summary = wire.metrics.summary,
        percent = wire.metrics.percent.toInt(),
        diff = wire.metrics.diff?.let { d ->
            NetDiff(added = d.added.toInt(), deleted = d.deleted.toInt(), files = (d.files ?: 0L).toInt())
        },
        elapsedMs = wire.metrics.elapsedMs ?: 0L,
        stepIndex = (wire.metrics.stepIndex ?: 0L).toInt(),
        stepTotal = (wire.metrics.stepTotal ?: 0L).toInt(),
        batched = wire.batched ?: false,
    )

    /**
     * 活动流 L2 → 领域模型。`say` 的 `role` 映射为 [SayRole]；`rounds[].stages` 经 [roundStage] 映射。
     */
    fun l2(wire: ActivityL2): ActivityFlow = ActivityFlow(
        taskId = wire.taskId,
        stages = wire.stages.map { it.stage() },
        say = (wire.say ?: emptyList()).map { item ->
            SayBubble(
                role = when (item.role) {
                    // Exhaustive over both roles, so any new role constant must be mapped here
                    // before the code compiles.
                    ActivityL2SayItemRole.user -> SayRole.USER
                    ActivityL2SayItemRole.assistant -> SayRole.ASSISTANT
                },
                text = item.text,
            )
        },
        truncated = wire.truncated ?: false,
        rounds = (wire.rounds ?: emptyList()).map { round ->
            ActivityRound(
                user = round.user,
                assistant = round.assistant,
                stages = round.stages.map { roundStage(it) },
                durSecs = round.durSecs,
                truncated = round.truncated ?: false,
            )
        },
    )

    /** 单阶段 wire → domain（活动流骨架复用）。 */
    private fun ActivityL2StagesItem.stage(): ActivityStage = ActivityStage(
        id = id,
        title = title,
        live = live,
        elapsedMs = elapsedMs ?: 0,
        diff = diff?.let {
            // Same NetDiff construction as in `l1`: a missing diff stays null, and only the file
            // count falls back to 0.
            NetDiff(added = it.added.toInt(), deleted = it.deleted.toInt(), files = (it.files ?: 0L).toInt())
        },
        steps = (steps ?: emptyList()).map { st ->
            ActivityStep(
                id = st.id,
                title = st.title,
                status = stepStatus(st.status),
                command = st.command,
                path = st.path,
                elapsedMs = st.elapsedMs ?: 0,
                thinking = st.thinking,
            )
        },
    )

    /**
     * 轮内阶段：包成 `ActivityL2StagesItem` 复用 [stage] 映射；`diff` 的
     * `ActivityL2RoundsItemStagesItemDiff` 与 `ActivityL2StagesItemDiff` 同形桥接，`steps[].status`
     * 由 RoundsItem 枚举按 name 重建为 StagesItem 枚举；名字不匹配时 `valueOf` 抛
     * [IllegalArgumentException]。
     */
    private fun roundStage(s: ActivityL2RoundsItemStagesItem): ActivityStage = ActivityL2StagesItem(
        id = s.id,
        title = s.title,
        live = s.live,
        elapsedMs = s.elapsedMs,
        diff = s.diff?.let { ActivityL2StagesItemDiff(added = it.added, deleted = it.deleted, files = it.files) },
        steps = s.steps?.map { st ->
            ActivityL2StagesItemStepsItem(
                id = st.id,
                title = st.title,
                status = ActivityL2StagesItemStepsItemStatus.valueOf(st.status.name),
                command = st.command,
                path = st.path,
                elapsedMs = st.elapsedMs,
                thinking = st.thinking,
            )
        },
    ).stage()

    /**
     * Files, hunks and lines keep their wire order. Missing per-file added/deleted counts and hunk
     * start positions become 0 and `binary` defaults to false, so a hunk without `oldStart` reads
     * as starting at 0 rather than being rejected. The `hunks` and `lines` lists are mapped
     * directly with no null fallback.
     */
    fun l3(wire: DiffL3): CodeDiff = CodeDiff(
        taskId = wire.taskId,
        oversize = wire.oversize ?: false,
        files = wire.files.map { f ->
            DiffFile(
                path = f.path,
                added = (f.added ?: 0L).toInt(),
                deleted = (f.deleted ?: 0L).toInt(),
                binary = f.binary ?: false,
                hunks = f.hunks.map { h ->
                    DiffHunk(
                        oldStart = (h.oldStart ?: 0L).toInt(),
                        newStart = (h.newStart ?: 0L).toInt(),
                        lines = h.lines.map { ln ->
                            DiffLine(
                                op = when (ln.op) {
                                    // Exhaustive over add/del/ctx; a new op constant fails
                                    // compilation.
                                    DiffL3FilesItemHunksItemLinesItemOp.add -> DiffOp.ADD
                                    DiffL3FilesItemHunksItemLinesItemOp.del -> DiffOp.DEL
                                    DiffL3FilesItemHunksItemLinesItemOp.ctx -> DiffOp.CTX
                                },
                                text = ln.text,
                            )
                        },
                    )
                },
            )
        },
    )

    /**
     * 把 `sessions[].status` 原始 wire 字符串经 [WireStatus.normalize] 规范化，无法识别时回落为 `idle`；
     * 非对象元素与非对象输入原样返回。
     */
    fun normalizeSessionStatus(el: JsonElement): JsonElement {
        // Anything other than a JSON object, such as an array or primitive, is returned unchanged.
        val obj = el as? JsonObject ?: return el
        // An object with no `sessions` key, or one whose `sessions` is not an array, is returned
        // as is.
        val sessions = obj["sessions"] as? JsonArray ?: return obj
        val normalized = JsonArray(
            sessions.map { item ->
                val row = item as? JsonObject ?: return@map item
                // `raw` is null when `status` is absent or is not a primitive, and a null result
                // from `normalize` is then replaced by `idle`, so every object row leaves this
                // step with a status string.
                val raw = (row["status"] as? JsonPrimitive)?.content
                val status = WireStatus.normalize(raw) ?: "idle"
                // When the raw value already equals the normalized one, the original row instance
                // is reused; otherwise `row + pair` builds a new map in which the `status` entry
                // is overwritten and all other fields are kept.
                if (raw == status) row else JsonObject(row + ("status" to JsonPrimitive(status)))
            },
        )
        // A new outer object is built even when no row changed, with `sessions` replaced and every
        // other top-level key kept.
        return JsonObject(obj + ("sessions" to normalized))
    }

    /**
     * 把 `state` 原始 wire 字符串经 [WireStatus.normalize] 规范化，无法识别时回落为 `idle`；
     * 缺少 `state` 时原样返回。
     */
    fun normalizeTaskState(el: JsonElement): JsonElement {
        val obj = el as? JsonObject ?: return el
        // Unlike the session helper, a missing or non-primitive `state` leaves the object
        // untouched instead of inserting `idle`.
        val raw = (obj["state"] as? JsonPrimitive)?.content ?: return obj
        // Any value that `normalize` cannot recognize becomes `idle`, and an object is rebuilt
        // only when the value actually changes.
        val state = WireStatus.normalize(raw) ?: "idle"
        return if (raw == state) obj else JsonObject(obj + ("state" to JsonPrimitive(state)))
    }

    /**
     * `sessions[]` 摘要 → 领域 [SessionSummary]。[SessionSummary.progress] 由 `progress` 映出；
     * `projectName` 只在 id 带项目前缀时取非空的 `subtitle`。
     */
    fun session(wire: SessionSnapshotSessionsItem): SessionSummary = SessionSummary(
        id = wire.id,
        title = wire.title,
        status = sessionStatus(wire.status),
        backend = backendType(wire.backend),
        lastActivityAt = wire.lastActivityAt,
        subtitle = wire.subtitle,
        artifactCount = (wire.artifactCount ?: 0L).toInt(),
        progress = wire.progress?.let { p ->
            ProgressL1(
                taskId = wire.id,
                state = when (wire.status) {
                    // The session status is mapped straight onto TaskState rather than through
                    // `sessionStatus`, so a new status constant must be added in both places. The
                    // other live-metric fields follow `l1`, except that `batched` is always false
                    // here. The `projectName` field below is non-null only when `projectIdOf`
                    // finds a prefix and the trimmed subtitle is not blank, e.g. id "p:1" with
                    // subtitle "  hi " gives "hi", while id "x1" gives null.
                    SessionSnapshotSessionsItemStatus.idle -> TaskState.IDLE
                    SessionSnapshotSessionsItemStatus.planning -> TaskState.PLANNING
                    SessionSnapshotSessionsItemStatus.running -> TaskState.RUNNING
                    SessionSnapshotSessionsItemStatus.awaitingConfirm -> TaskState.AWAITING_CONFIRM
                    SessionSnapshotSessionsItemStatus.done -> TaskState.DONE
                    SessionSnapshotSessionsItemStatus.failed -> TaskState.FAILED
                    SessionSnapshotSessionsItemStatus.cancelled -> TaskState.CANCELLED
                },
                summary = p.summary,
                percent = p.percent.toInt(),
                diff = p.diff?.let { d ->
                    NetDiff(added = d.added.toInt(), deleted = d.deleted.toInt(), files = (d.files ?: 0L).toInt())
                },
                elapsedMs = p.elapsedMs ?: 0,
                stepIndex = (p.stepIndex ?: 0L).toInt(),
                stepTotal = (p.stepTotal ?: 0L).toInt(),
                batched = false,
            )
        },
        pendingConfirmations = (wire.pendingConfirmations ?: 0L).toInt(),
        projectId = projectIdOf(wire.id),
        projectName = projectIdOf(wire.id)?.let { _ -> wire.subtitle?.trim()?.takeIf { it.isNotBlank() } },
    )

    /**
     * 产物摘要 → 领域 [Artifact]（只元数据）。`kind` 穷尽映射；`status` 为 `ready` 时视为就绪。
     */
    fun artifact(wire: ArtifactsListArtifactsItem): Artifact = Artifact(
        id = wire.id,
        name = wire.name,
        kind = when (wire.kind) {
            // Exhaustive kind mapping. `ready` is true only for the `ready` status, so any other
            // status value yields false, and a missing `updatedAt` becomes 0.
            ArtifactsListArtifactsItemKind.doc -> ArtifactKind.DOC
            ArtifactsListArtifactsItemKind.spreadsheet -> ArtifactKind.SPREADSHEET
            ArtifactsListArtifactsItemKind.pdf -> ArtifactKind.PDF
            ArtifactsListArtifactsItemKind.image -> ArtifactKind.IMAGE
            ArtifactsListArtifactsItemKind.code -> ArtifactKind.CODE
            ArtifactsListArtifactsItemKind.archive -> ArtifactKind.ARCHIVE
            ArtifactsListArtifactsItemKind.other -> ArtifactKind.OTHER
        },
        ready = wire.status == ArtifactsListArtifactsItemStatus.ready,
        bytes = wire.bytes,
        updatedAt = wire.updatedAt ?: 0L,
    )

    /** 产物 chunk 帧是否为末帧，缺省为 false。 */
    fun chunkFinal(wire: ArtifactChunk): Boolean = wire.`final` ?: false

    /**
     * `<project>:<local>` id → 项目前缀（[SessionSummary.projectId]）。
     * 无冒号或冒号在首位 → null。
     */
    fun projectIdOf(id: String): String? = id.indexOf(':')
        .takeIf { it > 0 }
        ?.let { id.substring(0, it) }

    /**
     * `confirm_request` → 领域 [Confirmation]。`risk` 穷尽映射 info/warn/destructive；
     * `riskNote` 兜底空串；`rollbackable` 缺省为 true；`expiresAt` 原样透传。
     */
    fun confirmation(wire: ConfirmRequest): Confirmation = Confirmation(
        id = wire.confirmationId,
        taskId = wire.taskId,
        action = wire.action,
        target = wire.target,
        risk = when (wire.risk) {
            // Exhaustive over info, warn and destructive, so a new risk level fails compilation
            // instead of being downgraded silently.
            ConfirmRequestRisk.info -> RiskLevel.INFO
            ConfirmRequestRisk.warn -> RiskLevel.WARN
            ConfirmRequestRisk.destructive -> RiskLevel.DESTRUCTIVE
        },
        riskNote = wire.riskNote ?: "",
        rollbackable = wire.rollbackable ?: true,
        expiresAt = wire.expiresAt,
    )
}
