/*
 * Taps one node of the current screen, picked by its row number or its name. A navigation-only
 * node (screenNavFree) needs no confirm; anything else asks first, worded by its gate. After the
 * tap the screen is read again, and the reply gives the gate's after-tap note and the diff, while
 * the ledger keeps only the added and removed counts.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.SCREEN_PICK_MISS_TAIL
import dev.beldevio.mobile.agent.ScreenPick
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.diffScreen
import dev.beldevio.mobile.agent.pickScreenTarget
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.screenAskDetail
import dev.beldevio.mobile.agent.screenCandidatesText
import dev.beldevio.mobile.agent.screenDiffCounts
import dev.beldevio.mobile.agent.screenNavFree
import dev.beldevio.mobile.agent.screenPrivacyNote
import dev.beldevio.mobile.agent.screenTapDoneNote
import dev.beldevio.mobile.agent.screenTapLedger
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.feature.access.RbEye
import dev.beldevio.mobile.feature.access.Screens
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * 点当前屏幕上的一格：按行号或屏幕上那两个字点名，名字像的不止一个时回候选，不替用户挑。
 * 只在界面里走动的格（返回、关闭、滚动区）直接点，其余先问。
 */
internal class ScreenTap(private val context: Context) : LocalTool {
    override val name = "screen_tap"
    override val title = "点屏幕上那一格"
    override val description =
        "点当前屏幕上的一格。target 给屏幕上那两个字（如「发送」「下一步」），或者刚念回来那份台账的行号" +
            "（「3」或「第3行」）。**点之前必须先叫过「读这一屏」**，行号只对刚念回来的那一份有效。" +
            "名字对上不止一格时我回候选，请把候选念给用户、问他要第几行，**不要替他挑**；" +
            "一格都对不上就照实说。返回、关闭、取消、滚动区这类只在界面里走动的格直接点；" +
            "其余每点一下都先问用户，付款、删除、外发这类会特别说明撤不回来。" +
            "点完我会重读一屏，带回变化：对不上就停下来告诉用户，**不要连着再点第二下**。"

    override val policy = ToolPolicy.CONFIRM

    override fun params(): JsonObject = props(
        "target" to stringProp("点哪一格：屏幕上那两个字，或者台账的行号（「3」「第3行」）"),
    )

    /** 点名只对上一格、且那一格只是界面里走动时直接放行。 */
    override fun policyFor(args: JsonObject): ToolPolicy {
        val scene = RbEye.instance?.let(::sceneOf) ?: return policy
        val pick = pickScreenTarget(args.str("target"), scene.rows)
        return if (pick is ScreenPick.One && screenNavFree(pick.row.node)) ToolPolicy.DIRECT else policy
    }

    override fun askDetail(args: JsonObject): String {
        val scene = RbEye.instance?.let(::sceneOf)
        scene?.let { Screens.noteAskScene(it.pkg, it.app) }
        val target = args.str("target")
        val pick = scene?.let { pickScreenTarget(target, it.rows) }
        return if (pick is ScreenPick.One) {
            screenAskDetail(pick.row.node, scene?.pkg, "我要点「${scene?.app}」那一屏的第 ${pick.row.number} 行")
        } else if (target.isNullOrBlank()) {
            "我要点屏幕上某一格，但这次没说是哪一格（得先有名字或行号才能点）。"
        } else {
            "我要点屏幕上「${target.take(24)}」那一格（点之前会再对一次名字，对不上或不止一格就不点）。"
        }
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val eye = when (val out = eyeOf(context, false, "点屏幕上那一格")) {
            is Eye.Stop -> return out.result
            is Eye.Ready -> out.service
        }
        Screens.budgetSaid()?.let { return ToolResult.Failed("【停一下】$it") }

        var scene = sceneOf(eye) ?: return ToolResult.Failed(
            "读不到这一屏，所以什么都没点。先叫一次「读这一屏」；它也说读不到就照实告诉用户看不见。",
        )

        // 挑不定时先退回用户点头时的那一屏，在那一屏上再挑一次。
        var where = ""
        val target = args.str("target")
        var pick = pickScreenTarget(target, scene.rows)
        if (pick !is ScreenPick.One && pick !is ScreenPick.Bad) {
            val back = backToAskScene(context, eye, scene)
            if (back != null) {
                scene = back.first
                where = back.second
                pick = pickScreenTarget(target, scene.rows)
            }
        }
        val row = when (val chosen = pick) {
            is ScreenPick.Several -> return ToolResult.Failed(where + screenCandidatesText(chosen.rows))
            is ScreenPick.None -> return ToolResult.Failed(where + chosen.hint + SCREEN_PICK_MISS_TAIL)
            is ScreenPick.Bad -> return ToolResult.Failed(chosen.hint)
            is ScreenPick.One -> chosen.row
        }

        val handle = Screens.handleOf(scene.capture, row.node)
            ?: return ToolResult.Failed(
                where + "那一格背后的节点已经不在了（这一屏刚换过）。先重读一次，别拿旧台账的行号点。",
            )
        if (!clickOn(handle)) {
            return ToolResult.Failed(
                where + "系统没接下这一下（那一格不接受无障碍点击，或者它刚刚换掉了）。" +
                    "照实说没点上，请用户自己按；**不要连着再试第二次**。",
            )
        }

        Screens.noteStep()
        delay(450)
        val done = screenTapDoneNote(row.node, scene.pkg)
        val after = sceneOf(RbEye.instance ?: eye)
            ?: return ToolResult.Done(
                where + done + "\n点下去了（系统接下了），但紧接着读不到这一屏，变化说不出来。" +
                    "请用户看一眼屏幕再往下走。" + budgetTail(),
                ledgerLine = screenTapLedger(scene.app, 0, 0),
            )
        Screens.rememberRead(after.pkg, after.nodes)

        val (added, gone) = screenDiffCounts(scene.nodes, after.nodes)
        return ToolResult.Done(
            where + done + "\n" + diffScreen(scene.nodes, after.nodes) + screenPrivacyNote(after.nodes) +
                "\n（行号已经变了：再动手请带 full=true 重读，或者拿屏幕上那两个字点名）" + budgetTail(),
            ledgerLine = screenTapLedger(scene.app, added, gone),
        )
    }
}
