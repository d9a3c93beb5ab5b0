/*
 * Turns an activity flow into display rounds and derives what each round shows. display returns
 * explicit rounds as they are, or collapses say and stages into one round. merge runs display on
 * the previous flow, then replaces its last round or appends a new one. keysOf builds unique keys
 * through keyOf, which roundOpen looks up in the caller's choices map.
 */
package dev.beldevio.mobile.domain.model

/**
 * rounds 归一化。
 *
 * flow 不带 rounds 时，把 ActivityFlow(say, stages) 塌缩成一个 round。
 * 用户消息取 say 里首个 role=user 的气泡，助手答复取首个 role=assistant 的气泡。
 */
object ActivityRounds {

    fun display(flow: ActivityFlow): List<ActivityRound> {
        if (flow.rounds.isNotEmpty()) return flow.rounds
        val user = flow.say.firstOrNull { it.role == SayRole.USER }?.text
        val assistant = flow.say.firstOrNull { it.role == SayRole.ASSISTANT }?.text
        // With no stages and no user or assistant text there is nothing to show, so the result is
        // an empty list rather than a blank round.
        if (flow.stages.isEmpty() && user == null && assistant == null) return emptyList()
        return listOf(
            ActivityRound(user, assistant, flow.stages, durSecs = null, truncated = flow.truncated),
        )
    }

    /**
     * 把 next 塌缩出的单轮并入 prev 的分轮：
     * user 非空时与末轮 user 相同 → 覆盖末轮；user 为空时按是否含 live 节段判定同轮；
     * 否则 → 追加新轮。
     */
    fun merge(prev: ActivityFlow?, next: ActivityFlow): ActivityFlow {
        // A flow that already has rounds wins outright; merging only applies to flows collapsed
        // from say and stages.
        if (next.rounds.isNotEmpty()) return next
        if (prev == null) return next
        val displayed = display(prev).toMutableList()
        // A previous flow with nothing to display has no rounds to merge into, so next is used as
        // it is.
        if (displayed.isEmpty()) return next

        val user = next.say.firstOrNull { it.role == SayRole.USER }?.text
        val assistant = next.say.firstOrNull { it.role == SayRole.ASSISTANT }?.text
        // An empty update keeps the previous rounds on the new flow instead of adding a blank
        // round.
        if (next.stages.isEmpty() && user == null && assistant == null) return next.copy(rounds = displayed)

        val newRound = ActivityRound(user, assistant, next.stages, durSecs = null, truncated = next.truncated)
        // Without user text, same turn means the last round still has a live stage, or the update
        // has none; a finished last round followed by a live update starts a new round.
        val sameTurn = if (!user.isNullOrBlank()) user == displayed.last().user
            else displayed.last().stages.any { it.live } || next.stages.none { it.live }
        if (sameTurn) {
            val last = displayed.size - 1
            // Null text falls back to the old round's values, while stages, durSecs and truncated
            // always come from the update.
            displayed[last] = newRound.copy(
                user = newRound.user ?: displayed[last].user,
                assistant = newRound.assistant ?: displayed[last].assistant,
                stages = newRound.stages,
                durSecs = newRound.durSecs,
                truncated = newRound.truncated,
            )
        } else {
            displayed += newRound
        }
        return next.copy(rounds = displayed)
    }

    fun keyOf(round: ActivityRound, index: Int): String {
        val user = round.user?.trim().orEmpty()
        // Only the first 64 characters of the trimmed text are kept, so long questions that share
        // a prefix get the same base key and are split by keysOf.
        if (user.isNotEmpty()) return "u:" + user.take(64)
        val stage = round.stages.firstOrNull()
        if (stage != null) return "s:" + stage.id
        return "i:$index"
    }

    /** 每轮的 key：重复则追加序号去重 */
    fun keysOf(rounds: List<ActivityRound>): List<String> {
        val seen = HashMap<String, Int>()
        return rounds.mapIndexed { index, round ->
            val base = keyOf(round, index)
            val count = seen.getOrDefault(base, 0)
            seen[base] = count + 1
            // Three rounds keyed "u:hi" become "u:hi", "u:hi#1" and "u:hi#2".
            if (count == 0) base else base + "#" + count
        }
    }

    /** 一轮内可见节段的步骤总数 */
    fun rowCount(round: ActivityRound): Int {
        val stages = visibleStages(round)
        return stages.sumOf { it.steps.size }
    }

    /** 过滤掉非 live、无步骤且无 diff 的空节段 */
    fun visibleStages(round: ActivityRound): List<ActivityStage> =
        round.stages.filter { it.live || it.steps.isNotEmpty() || it.diff != null }

    /** 节段标题行：live 时显示标题，否则显示步骤数；附带步骤数、命令数与失败数 */
    fun headline(stage: ActivityStage): StageHeadline {
        val ops = stage.steps.size
        // Despite its name, files counts steps that have a non-blank command.
        val files = stage.steps.count { !it.command.isNullOrBlank() }
        val failed = stage.steps.count { it.status == StepStatus.FAILED }
        val title = if (stage.live) {
            if (stage.title.isBlank()) "正在执行" else stage.title
        } else {
            "执行 $ops 步"
        }
        return StageHeadline(title, ops, files, failed)
    }

    fun isThinking(step: ActivityStep): Boolean = step.thinking != null

    fun stepLabel(step: ActivityStep): String {
        if (isThinking(step)) return if (step.status == StepStatus.RUNNING) "深度思考中…" else "深度思考"
        val title = step.title.trim()
        val path = step.path?.trim().orEmpty()
        // Title and path are joined by two spaces; when both are blank the label falls back to the
        // status.
        val label = listOf(title, path).filter { it.isNotEmpty() }.joinToString("  ")
        if (label.isNotEmpty()) return label
        return when (step.status) {
            StepStatus.PENDING -> "等待中"
            StepStatus.RUNNING -> "进行中"
            StepStatus.OK -> "已完成"
            StepStatus.FAILED -> "失败"
            StepStatus.SKIPPED -> "已跳过"
        }
    }

    /** 显式展开态优先；未触碰则仅末轮展开 */
    fun roundOpen(key: String, index: Int, total: Int, choices: Map<String, Boolean>): Boolean =
        choices[key] ?: (index == total - 1)
}
