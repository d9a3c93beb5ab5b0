/*
 * Helpers shared by the screen tools. eyeOf settles whether the accessibility service can be used
 * and otherwise hands back the finished reply; sceneOf captures the active window once and numbers
 * its rows; backToAskScene returns to the app the user was looking at when the confirm card came
 * up; clickOn taps a node or its nearest clickable ancestor; budgetTail appends the round's stop
 * line once the step budget or the stall limit is reached.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import dev.beldevio.mobile.agent.ScreenEye
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.flattenScreen
import dev.beldevio.mobile.agent.screenBackNote
import dev.beldevio.mobile.agent.screenEyeLine
import dev.beldevio.mobile.agent.screenEyeStopSaid
import dev.beldevio.mobile.agent.shouldReturnToAskScene
import dev.beldevio.mobile.feature.access.RbEye
import dev.beldevio.mobile.feature.access.Screens
import kotlinx.coroutines.delay

/** 系统里无障碍那一页的叫法，跳页和停话里都用它。 */
private const val ACCESS_PAGE = "无障碍（设置 › 无障碍 › 已下载的服务）"

/**
 * 取读屏服务。没开时 [active] 的那只手把用户带到无障碍那一页，其余的只说清楚、
 * 指回 screen_read；开关开着却没绑上时照实说，不跳页（跳了也没用）。
 */
internal fun eyeOf(context: Context, active: Boolean, purpose: String): Eye {
    val state = Screens.eye(context)
    // READY is reported only while an instance is bound; reading it once more here covers an
    // unbind in between, which then reads like NOT_BOUND.
    RbEye.instance?.let { if (state == ScreenEye.READY) return Eye.Ready(it) }
    if (state == ScreenEye.OFF) {
        if (active) {
            return Eye.Stop(openSpecialPage(context, Settings.ACTION_ACCESSIBILITY_SETTINGS, ACCESS_PAGE, purpose))
        }
        return Eye.Stop(
            ToolResult.Rejected(
                "要${purpose}，得先有读屏，可它没开。" + screenEyeStopSaid(ScreenEye.OFF) +
                    "先叫一次 screen_read（那一只会把用户带到系统「无障碍」那一页开关），" +
                    "**在他说开好了之前不要再调这一只手**。",
            ),
        )
    }
    return Eye.Stop(
        ToolResult.Failed(
            "要${purpose}，可这会儿用不了。" + screenEyeLine(ScreenEye.NOT_BOUND) + "。" +
                screenEyeStopSaid(ScreenEye.NOT_BOUND) +
                "请用户在系统「${ACCESS_PAGE}」里把本 App 的开关关掉再打开一次，或者重进一次本 App；" +
                "**在他说好了之前不要再调这一只手**。",
            false,
        ),
    )
}

/**
 * 抓一次活动窗口并编好行号。`null` = 系统这一刻没给活动窗口；树走不下来
 * （纯绘制界面）时给一份没有行的 [Scene]。
 */
internal fun sceneOf(service: RbEye): Scene? {
    val capture = Screens.capture(service) ?: return null
    val root = capture.root ?: return Scene(capture.pkg, capture.app, emptyList(), 0, capture)
    val (rows, visited) = flattenScreen(root)
    return Scene(capture.pkg, capture.app, rows, visited, capture)
}

/** 这一轮到了步数上限或原地打转时附在回话末尾的停话；都没到为空。 */
internal fun budgetTail(): String = Screens.budgetSaid()?.let { "\n【停一下】$it" }.orEmpty()

/**
 * 点头时屏幕在别的 App、而现在前台是本 App（确认卡把它带回来了）：拉回那个 App，
 * 重读一屏，连同要附在回话前的说明一起交回。不需要或拉不回时为 `null`。
 */
internal suspend fun backToAskScene(context: Context, service: RbEye, scene: Scene): Pair<Scene, String>? {
    val (askPkg, askApp) = Screens.askScene() ?: return null
    if (!shouldReturnToAskScene(scene.pkg, context.packageName, askPkg)) return null
    val launch = context.packageManager.getLaunchIntentForPackage(askPkg) ?: return null
    // Without CLEAR flags the launch intent brings the existing task to the front as it was left.
    runCatching { context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { return null }
    delay(700)
    val back = sceneOf(RbEye.instance ?: service) ?: return null
    return if (back.pkg == askPkg) back to screenBackNote(askApp) else null
}

/**
 * 点一下：这一格自己不接点击（常见的是按钮里的那行字）时往上找最近一层能点的，
 * 最多四层；都不能点就直接点它本身。系统接下为 true。
 */
internal fun clickOn(handle: AccessibilityNodeInfo): Boolean {
    var node: AccessibilityNodeInfo? = handle
    var hops = 0
    while (node != null && hops <= 4) {
        if (runCatching { node.isClickable }.getOrDefault(false)) {
            return runCatching { node.performAction(AccessibilityNodeInfo.ACTION_CLICK) }.getOrDefault(false)
        }
        node = runCatching { node.parent }.getOrNull()
        hops++
    }
    return runCatching { handle.performAction(AccessibilityNodeInfo.ACTION_CLICK) }.getOrDefault(false)
}
