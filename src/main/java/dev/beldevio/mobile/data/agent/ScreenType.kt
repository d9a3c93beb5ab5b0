package dev.beldevio.mobile.data.agent

import android.content.Context
import android.os.Bundle
import android.view.accessibility.AccessibilityNodeInfo

import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ScreenPick
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.pickScreenTarget
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.rowLabelForSaying
import dev.beldevio.mobile.agent.screenCandidatesText
import dev.beldevio.mobile.agent.verifyTyped
import dev.beldevio.mobile.agent.diffScreen
import dev.beldevio.mobile.agent.screenPrivacyNote
import dev.beldevio.mobile.agent.screenTypeLedger
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.feature.access.RbEye
import dev.beldevio.mobile.feature.access.Screens

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject

/**
 * 往当前屏幕上的某个输入框里填字：走那一格自己的 ACTION_SET_TEXT，填完回读确认。
 * 只放字不发送，密码框一律不代填；屏上不止一格能填又没给 target 时回候选，不替用户选。
 */
class ScreenType(private val context: Context) : LocalTool {
    override val name = "screen_type"
    override val title = "往那一格填字"
    override val description =
        "把一段文字填进当前屏幕上的某个输入框（走那一格自己的 SET_TEXT 动作，" +
            "不占键盘、不需要焦点在不在）。" +
            "text 给要填的**原话**（不要把解释话也写进去）；" +
            "target 给那一格的名字或行号——屏幕上只有一格能填时可以不写，我会用那一格；" +
            "不止一格时一定回候选，不替用户猜。" +
            "**填完一定回读**：对不上就回「这一笔没落住」，那时绝不能对用户说填好了。" +
            "这只手只把字放进去，**不会自己发出去**——发送那一下是另一次动作、" +
            "另一次点头；唯一允许助手自己按发送的是聊天 App（微信那几类）里那颗「发送」，" +
            "邮件、朋友圈、微信里的「群发」都要留给用户自己按。" +
            "密码框不在这一只手的适用范围里：那种格子我们连正文都不读，要填请用户自己填。"

    override val policy = ToolPolicy.CONFIRM

    override fun params(): JsonObject = props(
        "text" to stringProp("要填进去的那一段原话"),
        "target" to stringProp(
            "哪一格：屏幕上那两个字、行号，或者输入框的名字。" +
                "只有一格能填时可以省略",
        ),
    )

    override fun askDetail(args: JsonObject): String {
        RbEye.instance?.let { eye -> sceneOf(eye)?.let { Screens.noteAskScene(it.pkg, it.app) } }
        val said = args.str("text")?.take(60)
        return if (said.isNullOrBlank()) {
            "我要往屏幕上某一格填字，但这次没给要填的那一段（得先有文字才能填）。"
        } else {
            "我要往那一格填：「$said${if ((args.str("text")?.length ?: 0) > 60) "…（共 ${args.str("text")!!.length} 个字）" else ""}」。" +
                "填进去的字会以原样出现在屏幕上，**这一只不会把它发出去**；要发出去得另点那颗发送，" +
                "而那是另一次点头。"
        }
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val text = args.str("text")
        if (text.isNullOrBlank()) {
            return ToolResult.Failed("没给要填的字（text）。把要填进输入框那一段原样给我，不要把解释话也写进去。")
        }

        val eye = eyeOf(context, active = false, purpose = "往那一格里填字")
        if (eye is Eye.Stop) return eye.result
        val svc = (eye as Eye.Ready).service

        Screens.budgetSaid()?.let { return ToolResult.Failed("【停一下】$it") }

        var scene = sceneOf(svc) ?: return ToolResult.Failed(
            "读不到这一屏，所以一个字都不填。先叫一次「读这一屏」；它也说读不到就照实告诉用户看不见。",
        )

        // 挑不定（多格或没挑着）时先退回用户发话时的那一屏，在那一屏上再挑一次。
        var where = ""
        val target = args.str("target")
        var pick = pickOn(target, scene)
        if (pick !is ScreenPick.One && pick !is ScreenPick.Bad) {
            val back = backToAskScene(context, svc, scene)
            if (back != null) {
                scene = back.first
                where = back.second
                pick = pickOn(target, scene)
            }
        }

        val row = when (val chosen = pick) {
            is ScreenPick.Several -> return ToolResult.Failed(where + screenCandidatesText(chosen.rows))
            is ScreenPick.None -> return ToolResult.Failed(
                where + chosen.hint +
                    "\n【别空转】这个名字这一刻点不着。**不要再用同一个名字连着调这只手**" +
                    "——每叫一遍就再弹一张确认卡，用户点多少次都轮不到真正动手。" +
                    "先带 full=true 重读这一屏，把现状念给用户，请他换一句说法或者自己按。",
            )
            is ScreenPick.Bad -> return ToolResult.Failed(chosen.hint)
            is ScreenPick.One -> chosen.row
        }

        if (!row.node.editable) {
            val label = rowLabelForSaying(row.node)
            return ToolResult.Failed(
                where + "「$label」那一格不是能填的那种（它是 ${row.node.role}，台账里能填的格子带 E 标记）。" +
                    "要点它就叫「点屏幕上那一格」；要填字得指一个输入框。",
            )
        }
        if (row.node.password) {
            return ToolResult.Failed(
                where + "那一格是密码框。密码我们一律不读也不代填——这是这一档最硬的一条边界" +
                    "（设计稿 §4 第 3 条），不是技术做不到。请用户自己输那一段，输完之后再接着办。",
            )
        }
        val handle = Screens.handleOf(scene.capture, row.node)
            ?: return ToolResult.Failed(
                where + "那一格背后的节点已经不在了（这一屏刚换过）。先重读一次，别拿旧台账的行号填。",
            )
        val bundle = Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        }
        val taken = runCatching {
            handle.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, bundle)
        }.getOrDefault(false)
        if (!taken) {
            return ToolResult.Failed(
                where + "系统没接下这一笔。两种常见成因：那一格不接受无障碍填字" +
                    "（自绘输入框常见），或者它已经换掉了。让用户自己点一下那一格再打字；" +
                    "**不要说填好了**，也不要连着再试第二次。",
            )
        }

        Screens.noteStep()
        delay(450)
        val after = sceneOf(RbEye.instance ?: svc)
            ?: return ToolResult.Failed(
                where + "字送出去了（系统接下了），但紧接着读不到这一屏，所以我不能说它落住了。" +
                    "请用户看一眼屏幕：那一格里有这段字才算成。",
            )
        Screens.rememberRead(after.pkg, after.nodes)

        // 回读：屏上任何一个可填格里的字（去掉首尾空白）和要填的一致才算落住。
        val typed = after.nodes.filter { it.editable }.map { it.text }
        val landed = typed.any { it?.trim() == text.trim() }
        val alone = if (target.isNullOrBlank()) "用的就是这一屏上唯一那格能填的。" else ""
        if (!landed) {
            val diff = verifyTyped(text, typed.firstOrNull { !it.isNullOrBlank() } ?: typed.firstOrNull())
            return ToolResult.Failed(
                where + "这一笔没落住：$diff。" + alone + "照实说没填上（多半是那格不接受无障碍填字，" +
                    "或者输入法把这段改了），请用户自己点那一格再打；**不要再调这一只手第二遍**。",
            )
        }

        val changed = diffScreen(scene.nodes, after.nodes) + screenPrivacyNote(after.nodes)
        return ToolResult.Done(
            where + "填好了，回读确认那一格里现在就是这段字（" +
                "${text.length} 个字）。$alone\n" + changed +
                "\n字只是放进去了，**我没有按发送**。要发出去得再点那一格，" +
                "而聊天 App 里的那一颗除外——它也要走一次点头。" + budgetTail(),
            // 账目只记 App 和字数，不记字本身
            ledgerLine = screenTypeLedger(scene.app, text.length),
        )
    }
}

/** target 给了就按它挑，没给就要求屏上**唯一**的可填格（多格让用户挑 · 不替猜）。 */
private fun pickOn(targetArg: String?, scene: Scene): ScreenPick {
    val writable = scene.rows.filter { it.node.editable && !it.node.password }
    return if (!targetArg.isNullOrBlank()) pickScreenTarget(targetArg, scene.rows)
    else when (writable.size) {
        0 -> ScreenPick.None("这一屏上没有能填的格子（台账里带 E 标记的那种）。让用户自己点一下输入框，或者先让我读一次。")
        1 -> ScreenPick.One(writable.first())
        else -> ScreenPick.Several(writable.take(8))
    }
}
