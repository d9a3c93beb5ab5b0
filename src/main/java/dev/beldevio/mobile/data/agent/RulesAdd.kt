/*
 * Agent tool that builds one automation rule from model-supplied JSON and saves it to the rule
 * book. formOf turns the raw arguments into a RuleForm, and draftRule sorts that form into an Ok
 * rule or a Bad one with a hint. askDetail and run both take this same path, so the label shown
 * for confirmation describes the rule run would save. run then reads the book, picks a new id,
 * saves, and replies with the label, id, cost, arming state and delivery note.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context

import dev.beldevio.mobile.agent.ActionKind
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.RuleDraft
import dev.beldevio.mobile.agent.RuleForm
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.draftRule
import dev.beldevio.mobile.agent.nextRuleId
import dev.beldevio.mobile.agent.parseActionKind
import dev.beldevio.mobile.agent.parseChargeSide
import dev.beldevio.mobile.agent.parseTriggerKind
import dev.beldevio.mobile.agent.ruleLabel
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.feature.automations.Rules

import kotlinx.serialization.json.JsonObject

/**
 * 建一条自动规则：读得出一条能落地的规格才建，存进规则账本；读不清就让用户说清。
 * 需要用户先点头（CONFIRM）。
 */
class RulesAdd(private val context: Context) : LocalTool {
    override val name = "rules_add"
    override val title = "建一条自动规则"
    override val description: String =
        "建一条自动规则：某件事发生时，不用用户开口，手机自己说一句。" +
        "trigger 三种：note（某个 App 来了一条通知，可给 app 与 keyword）、charge（充电变化，side 填 plug 或 unplug）、" +
        "time（每天到点，time 填 07:30 这种写法）。" +
        "action 两种：notify（把 actionText 那句原话发成通知，不花钱）、" +
        "ask（让助手读一眼再把结论发成通知，**每一趟都花用户的模型额度**，而且只能读不能改）。" +
        "只有用户明确说了「以后都 / 自动 / 每当」这类话才建；他只是问一次发生了什么，不要建。" +
        "会先问用户点不点头。"
    override val policy: ToolPolicy = ToolPolicy.CONFIRM

    /**
     * Every argument is a plain string, and which ones matter depends on trigger. Any absent
     * argument becomes an empty string in formOf, except side, which gets whatever parseChargeSide
     * returns for a missing value.
     */
    override fun params(): JsonObject = props(
        "name" to stringProp("这条规则叫什么，几个字（规则页与通知标题上都用它）"),
        "trigger" to stringProp("note / charge / time 三选一"),
        "app" to stringProp("trigger=note 时：哪个 App 的通知，写应用名（「微信」）或包名，可省略表示任何 App"),
        "keyword" to stringProp("trigger=note 时：通知里必须含这几个字，可省略"),
        "side" to stringProp("trigger=charge 时：plug（插上）或 unplug（拔下）"),
        "time" to stringProp("trigger=time 时：一天里的时刻，写成 07:30 这种 24 小时制"),
        "action" to stringProp("notify（只发一句现成的话）或 ask（让助手读一眼再说）"),
        "actionText" to stringProp("notify 时那是哪句话；ask 时是要它查什么。都别超过 120 字"),
    )

    override fun askDetail(args: JsonObject): String {
        // A null form (trigger or action unparsed) and a Bad draft both end in the fallback
        // sentence; only an Ok draft yields ruleLabel.
        val draft = formOf(args)?.let { draftRule(it) }
        return (draft as? RuleDraft.Ok)?.rule?.let(::ruleLabel)
            ?: "这条规则没读成一句能落地的话，得重新问清楚。"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        // Only an unreadable trigger or action fails here. Gaps in the other fields are left to
        // draftRule, whose Bad hint is returned as is.
        val form = formOf(args) ?: return ToolResult.Failed(
            "这条规则没读成一句能落地的话。trigger 只能是 note / charge / time，action 只能是 notify / ask；" +
            "time 要写成 07:30 这种时刻，charge 要说清 plug 还是 unplug。" +
            "把用户那句话里的「什么时候」和「做什么」分开再问一次，不要自己补。")

        return when (val draft = draftRule(form)) {
            is RuleDraft.Ok -> {
                val rule = draft.rule
                val book = Rules.read(context)
                val now = System.currentTimeMillis()
                // The id is chosen against every id currently in the book plus the current time. A
                // null result means no free id remains, so nothing is saved.
                val id = nextRuleId(book.rules.map { it.id }, now) ?: return ToolResult.Failed(
                    "规则的号位用完了（这里挂了两千条以上），再加不进去。照实说这条建不了。")

                // The draft's id and createdAtMillis are replaced, and both come from the same now.
                val saved = rule.copy(id = id, createdAtMillis = now)
                val ruling = Rules.save(context, saved)
                // ok and armed are separate. A saved rule whose schedule was refused still reports
                // success, with the arming note added below.
                if (!ruling.ok) {
                    // 没写进账本，不能报成已建好
                    return ToolResult.Failed(
                        "这条没落到账上（写不进去）。照实告诉用户没建成，别说成已经设好。")
                }
                // This when is an expression over ActionKind, so it must cover every kind. A new
                // kind will not compile until it gets its own cost sentence.
                val cost = when (saved.action) {
                    ActionKind.NOTIFY -> "这一种一个 token 都不花。"
                    ActionKind.ASK ->
                        "这一种每响一次都会用掉一趟模型调用（花的是你自己配的额度），" +
                        "而且它只能读、改不了任何东西。"
                }
                // 规则已存下，但系统没接受定时，要让用户知道它今天不会自己响
                val armed = if (ruling.armed) "" else
                    " 但到点那一发没定出去（系统拒了），这一天它不会自己响；在规则页上把它关一下再开会补定。"
                val delivered = ruleNotifyCaveat(context)
                // A blank name falls back to the first 12 characters of actionText; for example, a
                // 20-character text shows only its first 12.
                ToolResult.Done(
                    "已建好：「${saved.name.ifBlank { saved.actionText.take(12) }}」——${ruleLabel(saved)}。" +
                        "号 ${saved.id}。" + cost + armed + delivered
                )
            }
            is RuleDraft.Bad -> ToolResult.Failed(draft.hint)
        }
    }

    /** 原始参数 → 表单值；只把可机器读的两个词（trigger/action）当必须。 */
    private fun formOf(args: JsonObject): RuleForm? {
        val trigger = parseTriggerKind(args.str("trigger")) ?: return null
        val action = parseActionKind(args.str("action")) ?: return null
        return RuleForm(
            name = args.str("name") ?: "",
            trigger = trigger,
            app = args.str("app") ?: "",
            keyword = args.str("keyword") ?: "",
            side = parseChargeSide(args.str("side")),
            clock = args.str("time") ?: "",
            action = action,
            actionText = args.str("actionText") ?: "",
        )
    }
}
