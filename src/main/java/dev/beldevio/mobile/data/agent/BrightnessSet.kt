/*
 * Implements a local tool that changes screen brightness, either to a percentage or by switching
 * automatic brightness on or off, through the system settings. run first checks for write-settings
 * access and, if it is missing, hands off to openSpecialPage with the write-settings action.
 * Otherwise planBrightness turns the arguments and the current auto state into a plan, and run
 * writes that plan and reads it back to confirm it. Each result also tells the caller what to say
 * to the user.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.provider.Settings
import dev.beldevio.mobile.agent.BrightPlan
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.boolOpt
import dev.beldevio.mobile.agent.boolProp
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.planBrightness
import dev.beldevio.mobile.agent.props
import kotlinx.serialization.json.JsonObject
import kotlin.math.abs

/** brightness_set — 调屏幕亮度（百分比 or 自动开关）。
 *  WRITE_SETTINGS 是特殊授权：没给就拉去系统页。 */
class BrightnessSet(private val context: Context) : LocalTool {
    override val name = "brightness_set"
    override val title = "调屏幕亮度"
    override val policy = ToolPolicy.DIRECT
    override val description =
        "真的改这台手机的屏幕亮度。两种写法只给一种：percent 给 0–100（「最亮」=100、「暗一点」自己估一个），" +
        "或者 auto=true/false 开关「亮度跟随环境自动调」那一档（这一档也能直接操作，不用用户自己去系统里找）。" +
        "自动亮度开着时给一个 percent 会**连着把自动拨成手动**（不拨这个数不生效），回喂里会带上这一句，要转述给用户。" +
        "要 WRITE_SETTINGS 那颗特殊开关（设置 › 特殊应用权限 › 修改系统设置），没给会把他带到那一页。"
    override fun params(): JsonObject = props("percent" to intProp("落到百分之几：0–100 的整数"),
        "auto" to boolProp("true = 亮度交给环境光自动调，false = 改由一个固定的数管着"))
    override suspend fun run(args: JsonObject): ToolResult {
        // Without WRITE_SETTINGS special access every putInt below would fail, so run returns here
        // before touching any setting.
        if (!Settings.System.canWrite(context)) {
            return openSpecialPage(context, Settings.ACTION_MANAGE_WRITE_SETTINGS,
                "修改系统设置（设置 › 应用 › 特殊访问权限 › 修改系统设置）", "改屏幕亮度")
        }
        val resolver = context.contentResolver
        // The current auto state is passed in so that the plan can set turnAutoOff; the result is
        // always one of Bad, Value or Mode.
        return when (val plan = planBrightness(args.int("percent"),
                args.boolOpt("auto"), autoBrightnessOn(context))) {
            is BrightPlan.Bad -> ToolResult.Failed(plan.hint)
            is BrightPlan.Value -> {
                runCatching {
                    // The mode is switched to manual before the value is written, so a percent
                    // never lands while auto brightness is still on.
                    if (plan.turnAutoOff) Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL)
                    Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, plan.raw)
                }.onFailure {
                    // This return is non-local out of the inline lambda, so it exits run and the
                    // read-back below is skipped.
                    return ToolResult.Failed(
                        "系统不让改亮度（${it.javaClass.simpleName}）。照实说这一条没改成，让用户自己拉下拉快捷面板里那条亮度，不要说「已经调亮了」。")
                }
                // A failed read and a missing setting both become -1, so a negative now means the
                // value could not be read back.
                val now = runCatching { Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1) }
                    .getOrDefault(-1)
                // A gap of up to 2 on the 0–255 scale counts as set: raw 128 read back as 127 is
                // Done, while 120 goes to notSettled.
                if (now >= 0 && abs(now - plan.raw) <= 2) {
                    ToolResult.Done("已经改了：${plan.said}，现在实测回读是 $now/255（屏幕这会儿就该变）。" +
                        "用户说看着没变，就是这台机器的 ROM 把这一格挡住了，别坚持说调好了。")
                } else notSettled("屏幕亮度", "${plan.raw}/255",
                    if (now < 0) "读不回来" else "$now/255")
            }
            is BrightPlan.Mode -> {
                val want = if (plan.auto) Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
                           else Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                runCatching { Settings.System.putInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, want) }
                    .onFailure { return ToolResult.Failed(
                        "系统不让改自动亮度那一档（${it.javaClass.simpleName}）。照实说没改成，让用户自己去下拉快捷面板里找那颗「自动」。") }
                val got = runCatching { Settings.System.getInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, -1) }.getOrDefault(-1)
                // Any mismatch goes to notSettled, including a failed read: -1 is not AUTOMATIC,
                // so it is reported as 还是关着.
                if (got != want) return notSettled("自动亮度", if (plan.auto) "开" else "关",
                    if (got == want) "" else if (got == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
                        "还是开着" else "还是关着")
                ToolResult.Done("已经改了：${plan.said}。这一格现在归" +
                    (if (plan.auto) "环境光传感器管" else "一个固定的数管") + "，用户可以马上看一眼屏上的变化。")
            }
        }
    }
}
