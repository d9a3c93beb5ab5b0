/*
 * Waits, without touching anything, until a named target appears on screen or disappears.
 * planScreenWait first validates target, gone and timeout. eyeOf then provides the accessibility
 * service, and a stop signal from Screens.budgetSaid aborts before any waiting. The loop polls
 * sceneOf about every 600 ms until the deadline, storing each snapshot in Screens. The first and
 * last snapshots give the diff returned on success.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ScreenNode
import dev.beldevio.mobile.agent.ScreenPick
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.WaitPlan
import dev.beldevio.mobile.agent.boolProp
import dev.beldevio.mobile.agent.diffScreen
import dev.beldevio.mobile.agent.flag
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.pickScreenTarget
import dev.beldevio.mobile.agent.planScreenWait
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.screenPrivacyNote
import dev.beldevio.mobile.agent.screenWaitLedger
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.feature.access.Screens
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlin.ranges.coerceAtLeast

/**
 * 只读地等屏幕上某一格出现或消失。**本工具不点任何东西**——它只等，
 * 等到了也只带回那一屏的变化。
 */
internal class ScreenWait(private val context: Context) : LocalTool {
    override val name = "screen_wait"
    override val title = "等一个条件"
    override val description =
        "等屏幕上某一格出现或消失（比如等「加载中」消失、等「发送」按钮出现），" +
        "最多等 20 秒。target 给那一格的名字；gone=true 等它消失（默认 false 等出现）；" +
        "timeout 可省（默认 8 秒）。点完一个会加载的按钮之后、要动下一格之前用它，" +
        "不要拿「睡两秒」碰运气。等到了会带回那一屏的变化；没等到就照实说没等到，" +
        "**不要接着再等第二遍**，让用户看一眼屏幕。这一只只读不动：它不会替用户点任何一格。"

    override val policy = ToolPolicy.DIRECT

    override fun params(): JsonObject = props(
        "target" to stringProp("等哪一格：屏幕上那两个字，比如「加载中」「发送」"),
        "gone" to boolProp("true = 等它消失（连续两轮读空才算）；默认 false 等它出现"),
        "timeout" to intProp("最多等几秒，1..20；省略默认 8 秒"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        // A WaitPlan.Bad returns its hint as a failure before the service is even checked.
        val plan = when (val r = planScreenWait(args.str("target"), args.flag("gone"), args.int("timeout"))) {
            is WaitPlan.Bad -> return ToolResult.Failed(r.hint)
            is WaitPlan.Ok -> r
        }

        val eye = when (val out = eyeOf(context, false, "等屏幕上那一格")) {
            is Eye.Stop -> return out.result
            is Eye.Ready -> out.service
        }

        // 预算那边已经喊停时不再等
        Screens.budgetSaid()?.let { return ToolResult.Failed("【停一下】$it") }

        val started = System.currentTimeMillis()
        // The deadline is measured on wall-clock time. For example, timeoutS = 8 puts it 8000 ms
        // after the start.
        val deadline = started + plan.timeoutS * 1000L
        var firstNodes: List<ScreenNode>? = null
        var lastNodes: List<ScreenNode> = emptyList()
        var app = "这台手机"
        var matched = false
        // 等"消失"要"连续两轮"读空才算
        var missRun = 0

        // The deadline is only checked between rounds, so the total wait can run past it by one
        // read plus the 600 ms delay.
        while (System.currentTimeMillis() < deadline) {
            val access = sceneOf(eye)
            if (access != null) {
                app = access.app
                // Only the first successful snapshot is kept here, and it becomes the baseline for
                // the diff shown on success.
                if (firstNodes == null) firstNodes = access.nodes
                lastNodes = access.nodes
                // 每一轮读到的这一屏都记进 Screens
                Screens.rememberRead(access.pkg, access.nodes, false)

                // A target counts as present when the pick finds one match or several; any other
                // pick result counts as absent.
                val pick = pickScreenTarget(plan.target, access.rows)
                val present = pick is ScreenPick.One || pick is ScreenPick.Several
                if (!plan.gone && present) { matched = true; break }
                if (plan.gone) {
                    // A round that reads the target resets the count. A round whose read returns
                    // null changes nothing, so two misses separated by a failed read still count
                    // as consecutive.
                    if (!present) { missRun++; if (missRun >= 2) { matched = true; break } }
                    else missRun = 0
                }
            }
            delay(600)
        }

        // Elapsed milliseconds are divided as integers and then raised to at least 1. For example,
        // 450 ms becomes 0 and is reported as 1, while 8700 ms is reported as 8.
        val waitedS = ((System.currentTimeMillis() - started) / 1000).toInt().coerceAtLeast(1)
        val ledger = screenWaitLedger(app, waitedS, matched)
        if (matched) {
            val says = if (plan.gone) "「${plan.target}」连续两轮都没再读到，算是消失了"
                       else "「${plan.target}」现在在这一屏上了"
            // matched is only set inside the branch with a successful read, and by then firstNodes
            // has already been assigned, so on success the diff always has a baseline.
            val diff = if (firstNodes != null) diffScreen(firstNodes, lastNodes) + screenPrivacyNote(lastNodes) else ""
            return ToolResult.Done(
                "等到了（${waitedS} 秒）：$says。\n$diff\n" +
                    "要动手就带 full=true 重念整份台账再点名（行号只对刚念回来的那一份有效）。" + budgetTail(),
                false,
                ledger
            )
        }
        // This is reached when the deadline passes without a match, including the case where every
        // read came back null.
        return ToolResult.Done(
            "等了 ${waitedS} 秒，「${plan.target}」${if (plan.gone) "还在这一屏上" else "一直没出现"}。" +
                "照实告诉用户没等到，让他看一眼屏幕；**不要接着再等第二遍**，" +
                "也不要拿没等到当借口去点别的那一格。" + budgetTail(),
            false,
            ledger
        )
    }
}
