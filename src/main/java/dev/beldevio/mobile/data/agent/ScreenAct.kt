/*
 * Runs a short batch of steps (tap, type, scroll) on the current screen behind one confirm.
 * planScreenAct checks the batch first. Each step acts on the scene the step before left behind,
 * counts as one step of the round, and is read back; the batch stops at the first step that does
 * not land or once the round's budget says stop. The ledger keeps done/total steps and the added
 * and removed counts between the first and the last read.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo
import dev.beldevio.mobile.agent.ActPlan
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.SCREEN_PICK_MISS_TAIL
import dev.beldevio.mobile.agent.ScreenActStep
import dev.beldevio.mobile.agent.ScreenPick
import dev.beldevio.mobile.agent.ScreenRow
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.diffScreen
import dev.beldevio.mobile.agent.pickScreenTarget
import dev.beldevio.mobile.agent.planScreenAct
import dev.beldevio.mobile.agent.rowLabelForSaying
import dev.beldevio.mobile.agent.screenActLedger
import dev.beldevio.mobile.agent.screenAskDetail
import dev.beldevio.mobile.agent.screenCandidatesText
import dev.beldevio.mobile.agent.screenDiffCounts
import dev.beldevio.mobile.agent.screenPrivacyNote
import dev.beldevio.mobile.agent.screenTapDoneNote
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.verifyTyped
import dev.beldevio.mobile.feature.access.RbEye
import dev.beldevio.mobile.feature.access.Screens
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 一次点头、连着做几步：点（tap）、填字（type）、滚动（scroll）。每一步都在上一步
 * 留下的那一屏上挑格、做完回读；哪一步没落住就停在那一步，不往下硬做。
 */
internal class ScreenAct(private val context: Context) : LocalTool {
    override val name = "screen_act"
    override val title = "连着动几下"
    override val description =
        "在当前屏幕上连着做几步，一次点头管这一批：steps 是一串步骤，每步 action 为 " +
            "tap（点，target 给屏幕上那两个字或行号）、type（填字，text 给原话，target 指输入框，" +
            "屏上只有一格能填时可省）或 scroll（滚动，target 指滚动区，可省）。最多 10 步。" +
            "**先叫过「读这一屏」再排步骤**；每一步都在上一步之后的那一屏上重新对名字，" +
            "名字对不上、不止一格、没点上或填的字回读对不上，就停在那一步照实说，" +
            "**不要把剩下的几步再批一次重来**。只动一格就用 screen_tap / screen_type。"

    override val policy = ToolPolicy.CONFIRM

    override fun params(): JsonObject = buildJsonObject {
        put("steps", buildJsonObject {
            put("type", "array")
            put("description", "按顺序要做的几步，1..10 步")
            put("items", buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("action", stringProp("tap / type / scroll"))
                    put("target", stringProp("哪一格：屏幕上那两个字或行号"))
                    put("text", stringProp("type 时要填进去的原话"))
                })
            })
        })
    }

    override fun askDetail(args: JsonObject): String {
        val scene = RbEye.instance?.let(::sceneOf)
        scene?.let { Screens.noteAskScene(it.pkg, it.app) }
        val steps = stepsOf(args)
        if (steps.isEmpty()) return "我要在屏幕上连着动几下，但这次一步都没给。"
        // Row numbers of later steps refer to screens not yet seen, so only a tap that names one
        // row on the current screen gets its gate wording.
        val lines = steps.mapIndexed { i, step ->
            val label = "第 ${i + 1} 步"
            when (step.action) {
                "tap" -> {
                    val pick = scene?.let { pickScreenTarget(step.target, it.rows) }
                    if (pick is ScreenPick.One) screenAskDetail(pick.row.node, scene?.pkg, "$label 点「${step.target}」")
                    else "$label 点「${step.target.orEmpty()}」"
                }
                "type" -> "$label 往「${step.target ?: "那一格能填的"}」填：「${step.text.orEmpty().take(60)}」（只放字，不发送）"
                "scroll" -> "$label 滚动${step.target?.let { "「$it」" }.orEmpty()}"
                else -> "$label 「${step.action}」（不认识，到这一步会停）"
            }
        }
        return "我要在${scene?.let { "「${it.app}」" } ?: "当前"}那一屏上连着做 ${steps.size} 步，你点一次头管这一批：\n" +
            lines.joinToString("\n")
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val steps = when (val plan = planScreenAct(stepsOf(args))) {
            is ActPlan.Bad -> return ToolResult.Failed(plan.hint)
            is ActPlan.Ok -> plan.steps
        }
        val eye = when (val out = eyeOf(context, false, "在屏幕上连着动几下")) {
            is Eye.Stop -> return out.result
            is Eye.Ready -> out.service
        }
        Screens.budgetSaid()?.let { return ToolResult.Failed("【停一下】$it") }

        var scene = sceneOf(eye) ?: return ToolResult.Failed(
            "读不到这一屏，所以一步都没做。先叫一次「读这一屏」；它也说读不到就照实告诉用户看不见。",
        )
        // 点头时确认卡把屏幕带回了本 App，先切回原来那个 App 再动手。
        var where = ""
        backToAskScene(context, eye, scene)?.let { (back, note) -> scene = back; where = note }

        val first = scene
        val notes = mutableListOf<String>()
        var stop: String? = null
        for ((i, step) in steps.withIndex()) {
            val label = "第 ${i + 1} 步"
            when (val out = act(eye, scene, step)) {
                is ActOut.Fail -> { stop = "$label 没做成：${out.msg}"; break }
                is ActOut.Ok -> {
                    scene = out.after
                    notes += "$label ${out.note}"
                }
            }
            // 预算喊停就不再往下做。
            val said = Screens.budgetSaid()
            if (said != null && i < steps.lastIndex) { stop = "【停一下】$said"; break }
        }

        val done = notes.size
        if (done == 0) return ToolResult.Failed(where + stop.orEmpty())
        val (added, gone) = screenDiffCounts(first.nodes, scene.nodes)
        val head = if (stop == null) "这一批 ${steps.size} 步都做了：" else "这一批做到第 $done 步就停了（共 ${steps.size} 步）："
        return ToolResult.Done(
            where + head + "\n" + notes.joinToString("\n") +
                stop?.let { "\n$it\n剩下的几步没做：照实告诉用户停在哪儿，**不要把剩下的再批一次重来**。" }.orEmpty() +
                "\n" + diffScreen(first.nodes, scene.nodes) + screenPrivacyNote(scene.nodes) + budgetTail(),
            ledgerLine = screenActLedger(first.app, done, steps.size, added, gone),
        )
    }

    /** 做一步：在这一屏上挑格、动手、记一步、回读。 */
    private suspend fun act(eye: RbEye, scene: Scene, step: ScreenActStep): ActOut {
        val row = when (val pick = pickFor(step, scene)) {
            is ScreenPick.One -> pick.row
            is ScreenPick.Several -> return ActOut.Fail(screenCandidatesText(pick.rows))
            is ScreenPick.None -> return ActOut.Fail(pick.hint + SCREEN_PICK_MISS_TAIL)
            is ScreenPick.Bad -> return ActOut.Fail(pick.hint)
        }
        if (step.action == "type" && (!row.node.editable || row.node.password)) {
            return ActOut.Fail(
                "「${rowLabelForSaying(row.node)}」那一格" +
                    (if (row.node.password) "是密码框，密码一律不代填，请用户自己输。" else "不是能填的那种（台账里能填的格子带 E 标记）。"),
            )
        }
        val handle = Screens.handleOf(scene.capture, row.node)
            ?: return ActOut.Fail("那一格背后的节点已经不在了（这一屏刚换过）。")
        val taken = when (step.action) {
            "tap" -> clickOn(handle)
            "type" -> runCatching {
                handle.performAction(
                    AccessibilityNodeInfo.ACTION_SET_TEXT,
                    Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, step.text) },
                )
            }.getOrDefault(false)
            else -> runCatching { handle.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD) }.getOrDefault(false)
        }
        if (!taken) return ActOut.Fail("系统没接下这一下（那一格不接受无障碍操作，或者它刚刚换掉了）。")

        Screens.noteStep()
        delay(450)
        val after = sceneOf(RbEye.instance ?: eye)
            ?: return ActOut.Fail("动手之后读不到这一屏，说不清落没落住，所以停在这里。")
        Screens.rememberRead(after.pkg, after.nodes)
        return when (step.action) {
            "tap" -> ActOut.Ok(after, screenTapDoneNote(row.node, scene.pkg))
            "type" -> {
                val typed = after.nodes.filter { it.editable }.map { it.text }
                val want = step.text.orEmpty()
                if (typed.any { it?.trim() == want.trim() }) ActOut.Ok(after, "填了 ${want.length} 个字，回读对上了。")
                else ActOut.Fail("这一笔没落住：${verifyTyped(want, typed.firstOrNull { !it.isNullOrBlank() } ?: typed.firstOrNull())}。")
            }
            else -> ActOut.Ok(after, "滚了一下「${rowLabelForSaying(row.node)}」。")
        }
    }
}

/** 一步要动的那一格：给了 target 按名字挑；没给时 type 找唯一的可填格，scroll 找第一个滚动区。 */
private fun pickFor(step: ScreenActStep, scene: Scene): ScreenPick {
    if (!step.target.isNullOrBlank()) return pickScreenTarget(step.target, scene.rows)
    val pool: List<ScreenRow> = when (step.action) {
        "type" -> scene.rows.filter { it.node.editable && !it.node.password }
        else -> scene.rows.filter { it.node.scrollable }.take(1)
    }
    return when (pool.size) {
        0 -> ScreenPick.None(
            if (step.action == "type") "这一屏上没有能填的格子（台账里带 E 标记的那种）。"
            else "这一屏上没有能滚的区域（台账里带 S 标记的那种）。",
        )
        1 -> ScreenPick.One(pool.first())
        else -> ScreenPick.Several(pool.take(8))
    }
}

/** 读出 steps：每一项是一个带 action / target / text 的对象，其余的略过。 */
private fun stepsOf(args: JsonObject): List<ScreenActStep> =
    (args["steps"] as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map {
        ScreenActStep(it.str("action").orEmpty().trim(), it.str("target"), it.str("text"))
    }
