/*
 * Switches Do Not Disturb by setting NotificationManager's interruption filter, after the user
 * confirms. run works in a fixed order: get the service, check policy access (or open the special
 * access page), parse mode with planZen, map the kind to a filter with filterOf, set it, then read
 * the filter back. A read-back that differs from the requested filter goes to notSettled rather
 * than Done. askDetail uses the same planZen parse, so the prompt names the same mode that run
 * applies.
 */
package dev.beldevio.mobile.data.agent

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.ZenKind
import dev.beldevio.mobile.agent.ZenPlan
import dev.beldevio.mobile.agent.planZen
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.agent.str
import kotlinx.serialization.json.JsonObject

/**
 * 开关勿扰（CONFIRM）。
 *
 * 勿扰一开，来电与消息都不会响，所以 askDetail 要把是哪一档说清楚，再让用户点头。
 */
class DndSet(private val context: Context) : LocalTool {
    override val name = "dnd_set"
    override val title = "开关勿扰"
    override val description = "开或关这台手机的勿扰。mode 四档：all 全部静音（不说就是这一档）、priority 只放重要的进来、alarms 只留闹钟响、off 关掉勿扰恢复正常。开着勿扰时来电与微信都不会响，所以要**念清是哪一档再让用户点头**；他说明天早上七点起床而闹钟那一路可能被勿扰收掉，要提醒一句。要「勿扰访问」那颗特殊开关（不是会弹框的运行时权限），没给会把他带到那一页。这一只手只管勿扰开关，不替他排白名单（谁能打进来这件事得他自己去系统里设）。"
    override val policy = ToolPolicy.CONFIRM

    override fun params() = props("mode" to stringProp("all / priority / alarms / off，不说就是 all"))

    /**
     * A bad mode still yields prompt text, namely the parser's hint.
     */
    override fun askDetail(args: JsonObject): String = when (val plan = planZen(args.str("mode"))) {
        is ZenPlan.Go -> plan.said
        is ZenPlan.Bad -> plan.hint
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val nm = context.getSystemService(NotificationManager::class.java)
            ?: return ToolResult.Failed("这台机器上没有通知服务，勿扰动不了。")
        // 没有勿扰访问权限时把用户带到那一页
        if (!nm.isNotificationPolicyAccessGranted) {
            // Android rejects setInterruptionFilter without this access, so the user is sent to
            // the settings page before any mode is applied.
            return openSpecialPage(context, Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
                "勿扰访问（设置 › 应用 › 特殊访问权限 › 勿扰访问）", "开关勿扰")
        }
        // The mode is parsed only after the access check, so missing access is reported even when
        // the mode is also bad.
        val plan = when (val p = planZen(args.str("mode"))) {
            is ZenPlan.Bad -> return ToolResult.Failed(p.hint)
            is ZenPlan.Go -> p
        }

        // A null from filterOf means this system has no filter for the kind. The failure tells the
        // model to ask the user before switching to all or priority.
        val filter = filterOf(plan.kind) ?: return ToolResult.Failed(
            "这台机器的系统（Android 10 以下）没有「只留闹钟」这一档勿扰。换成 all 或 priority 之前先问用户一句。")
        // Any Throwable is turned into a Failed result, so a rejected change never escapes the
        // tool call.
        try {
            nm.setInterruptionFilter(filter)
        } catch (e: Throwable) {
            // 系统拒绝修改时照实报失败
            return ToolResult.Failed("系统不让改勿扰（${e.javaClass.simpleName}）。照实说没改成，让用户自己从下拉快捷面板里找那颗月亮。")
        }
        // 回读确认确实改成了；读不出来时按 -1 处理
        val now = runCatching { nm.currentInterruptionFilter }.getOrDefault(-1)
        // The set call can return without the filter taking effect, so only a matching read-back
        // counts as success. The mismatch message quotes what is actually active.
        if (now != filter) return notSettled("勿扰", plan.kind.said, filterSaid(now))
        // Turning off gets a short note; any other mode warns that it stays on until it is turned
        // off or the system's own schedule takes over.
        val tail = if (plan.kind == ZenKind.OFF) "该响的都会响了。"
            else "这一档会一直生效到他关掉，或者到系统自己设的勿扰排班那儿。要恢复说一声。"
        return ToolResult.Done("已经改了：${plan.said}（回读确认这一格现在${filterSaid(now)}）。$tail")
    }
}
