/*
 * Read-only agent tool that reports every saved automation rule. It reads the rule book once and
 * answers with an empty-list message when there are no rules. Otherwise it formats the rules
 * through ruleLines, appends any caveat about skipped entries or an unreadable book, and points to
 * the rules page for changes.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context

import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.ruleBookCaveat
import dev.beldevio.mobile.agent.ruleLines
import dev.beldevio.mobile.feature.automations.Rules

import kotlinx.serialization.json.JsonObject

/**
 * 列出自动规则。只读，所以 DIRECT；读取走 [Rules.read]。
 */
class RulesList(private val context: Context) : LocalTool {
    override val name = "rules_list"
    override val title = "看自动规则"
    override val description: String =
        "列出这台手机上设过的自动规则（什么时候触发 → 自动做什么），含开关状态与上次响的时间。" +
        "用户问「我设过哪些自动」「那条还在不在」「它上次什么时候跑的」时用。只读，不改任何东西。"
    override val policy: ToolPolicy = ToolPolicy.DIRECT

    override suspend fun run(args: JsonObject): ToolResult {
        val book = Rules.read(context)
        // An unreadable book can also show up as an empty list, so the empty reply adds that
        // warning only when unreadable is set.
        if (book.rules.isEmpty()) {
            val fuse = if (book.unreadable)
                "另外：那本账读不出来了（文件可能被别的程序改过），所以也可能是有但看不见。" else ""
            return ToolResult.Done("这台手机上还没有自动规则。$fuse")
        }
        val lines = ruleLines(book.rules, System.currentTimeMillis())
        return ToolResult.Done(
            "自动规则共 ${lines.size} 条：\n" + lines.joinToString("\n") +
                ruleBookCaveat(book.skipped, book.unreadable) +
                "\n要改开关或删掉，请到规则页上当面点——这几条会在没人看着的时候自己动，不替人在这里改。",
        )
    }
}
