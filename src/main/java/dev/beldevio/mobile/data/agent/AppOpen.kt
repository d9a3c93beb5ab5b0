/*
 * Implements the app_open tool. run() fetches the launcher list from launchers() and passes the
 * name argument, that list and this app's own package name to planAppOpen. It then branches on the
 * AppPick that comes back. Only AppPick.One reaches started(), which fires an explicit launcher
 * Intent. Several returns the candidate text as a Done result, while Bad and None pass their hint
 * back as failures. Nothing is kept between calls: the list is queried again on every run.
 */
package dev.beldevio.mobile.data.agent

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import dev.beldevio.mobile.agent.AppEntry
import dev.beldevio.mobile.agent.AppPick
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.appCandidatesText
import dev.beldevio.mobile.agent.appRowOf
import dev.beldevio.mobile.agent.planAppOpen
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import kotlinx.serialization.json.JsonObject

/**
 * `app_open`：把用户点名的那个 App **开到前台**。
 *
 * 名字对着 [launchers] 给出的可启动清单现查，查到唯一一个就拼出 ComponentName 起它；
 * 清单为空、查不到或不止一个时照实回话。**只开不进**——这个 App 的界面里要按哪一颗、
 * 发哪一条消息，还得用户自己来。
 */
class AppOpen(private val context: Context) : LocalTool {

    override val name: String = "app_open"

    override val title: String = "打开一个 App"

    override val description: String =
        "把用户点名的那个 App 开到前台（「打开微信」「进高德地图」「开下支付宝」）。" +
            "name 放他嘴里那个名字（「微信」「b站」都行），也可以直接给包名（「com.tencent.mm」）。" +
            "只在**用户自己说要打开**时用这一只手，不要自作主张去开一个 App 来看东西。" +
            "名字在这台机器上现查：只认得出唯一一个就直接开；认出不止一个会把候选念回来让用户挑，" +
            "这时**必须原样问用户**，拿第一条是最常见的一种越权。" +
            "查不到就是没装或者名字不一样，照实说，不许拿一个名字相近的顶上。" +
            "这一只手只把 App 开到前台，进不去它的界面、不能在里面办事。"

    override val policy: ToolPolicy = ToolPolicy.DIRECT

    override fun params(): JsonObject =
        props("name" to stringProp("用户说的那个 App 的名字或包名"))

    override suspend fun run(args: JsonObject): ToolResult {
        // The list is read fresh each call, so installs and removals since the last call are seen.
        // launchers() returns empty both when nothing matches and when the query throws, so the
        // empty case is reported as a system restriction rather than a name miss.
        val installed = launchers(context)
        if (installed.isEmpty()) {
            return ToolResult.Failed(
                "这台手机上摘不到可启动的 App 清单（系统没给，或者 ROM 把这一项限住了）。" +
                    "照实告诉用户打不开、请他自己从桌面点，不要猜一个 App 名说「已经打开了」。",
            )
        }
        val query = args.str("name")
        // The name comes from str without a null or blank check here, so a missing argument is
        // left to planAppOpen to classify.
        return when (val pick = planAppOpen(query, installed, context.packageName)) {
            is AppPick.Bad -> ToolResult.Failed(pick.hint)
            is AppPick.None -> ToolResult.Failed(pick.hint)
            is AppPick.Several ->
                ToolResult.Done(appCandidatesText(pick.entries), false)
            is AppPick.One -> started(pick.entry)
        }
    }

    /**
     * Success here only means startActivity returned without throwing. It does not confirm the app
     * is actually in front.
     */
    private fun started(app: AppEntry): ToolResult {
        // 用显式 ComponentName 拼出 LAUNCHER 入口的 Intent。
        val intent = Intent().apply {
            // An explicit component built from the package and activity class that launchers()
            // recorded, so the system starts exactly that entry instead of resolving the intent
            // again.
            component = ComponentName(app.packageId, app.activity)
            addCategory(Intent.CATEGORY_LAUNCHER)
            // NEW_TASK is required because context need not be an Activity. RESET_TASK_IF_NEEDED
            // matches how a home-screen launch brings an existing task forward.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        }
        // runCatching catches anything startActivity throws. The two known exception kinds get a
        // readable reason; any other is reported only by its class name.
        return runCatching { context.startActivity(intent) }.fold(
            onSuccess = {
                ToolResult.Done(
                    "已经打开${appRowOf(app)}。屏幕上这会儿应该是它的界面。" +
                        "只能开到这一步：里面要按哪一颗、发哪条消息都还得用户自己来，" +
                        "我们进不去别的 App 的界面。用户要是在里面遇着什么事，让他说出来，" +
                        "再想要不要 share_out / clipboard_write 搭把手。",
                )
            },
            onFailure = { e ->
                val reason = when (e) {
                    is ActivityNotFoundException -> "那个入口在这台机器上打不开了（可能刚被卸载或停用）"
                    is SecurityException -> "系统不让我们起这个 App（有些系统 App 只允许从桌面进）"
                    else -> e.javaClass.simpleName
                }
                ToolResult.Failed(
                    "没能打开${appRowOf(app)}：$reason。" +
                        "照实说一句这个 App 没能打开，让用户自己从桌面点一下，" +
                        "不要换一个名字相近的 App 再试一次。",
                )
            },
        )
    }
}
