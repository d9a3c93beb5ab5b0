package dev.beldevio.mobile.data.agent

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.ScreenEye
import dev.beldevio.mobile.agent.ToolCall
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.screenActLedger
import dev.beldevio.mobile.agent.screenBackNote
import dev.beldevio.mobile.agent.screenEyeStopSaid
import dev.beldevio.mobile.agent.screenTypeLedger
import dev.beldevio.mobile.feature.access.RbEye
import dev.beldevio.mobile.feature.access.Screens
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The five screen tools through ToolKit, on window trees handed to a bound RbEye. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScreenToolsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val kit = ToolKit(listOf(ScreenRead(app), ScreenType(app), ScreenTap(app), ScreenWait(app), ScreenAct(app)))
    private lateinit var controller: ServiceController<RbEye>

    // The chat screen: title, message field, password field, send and back buttons.
    private val input = node("android.widget.EditText", id = "com.tencent.mm:id/input", click = true, edit = true)
    private val pin = node("android.widget.EditText", "hunter2", id = "com.tencent.mm:id/pin", edit = true, password = true)
    private val send = node("android.widget.Button", "发送", click = true)
    private val back = node("android.widget.Button", "返回", click = true)
    private val chat = node("android.widget.FrameLayout", kids = listOf(node("android.widget.TextView", "张三"), input, pin, send, back))

    @Before
    fun bind() {
        Screens.forget()
        controller = Robolectric.buildService(RbEye::class.java).create().bind()
        // What the system calls once the binding is up.
        RbEye::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(controller.get())
        show(chat)
        shadowOf(input).setOnPerformActionListener { action, args ->
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                input.text = args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)
            }
            action == AccessibilityNodeInfo.ACTION_SET_TEXT
        }
        shadowOf(send).setOnPerformActionListener { _, _ ->
            show(node("android.widget.FrameLayout", kids = listOf(node("android.widget.TextView", "${input.text}"), node("android.widget.TextView", "已送达"))))
            true
        }
        shadowOf(back).setOnPerformActionListener { _, _ -> show(node("android.widget.ListView", "聊天列表")); true }
    }

    @After
    fun unbind() {
        controller.destroy()
    }

    @Test
    fun readRendersTheLedgerWithThePasswordMasked() = runBlocking {
        val out = call("screen_read") as ToolResult.Done
        assertTrue(out.content, out.content.contains("【com.tencent.mm 这一屏】共 6 格，念出 6 格"))
        assertTrue(out.content, out.content.contains("    Button|发送|||I\n"))
        assertTrue(out.content, out.content.contains("EditText|pin|||PE"))
        assertFalse(out.content.contains("hunter2"))
        assertTrue(out.content, out.content.contains("密码框 1 格"))
        assertEquals("读了「com.tencent.mm」那一屏：共 6 格，念出 6 格（3 格能点、2 格能填）", out.ledgerLine)
    }

    @Test
    fun typeFillsTheOnlyWritableFieldAfterItsConfirm() = runBlocking {
        val ask = ToolCall("1", "screen_type", """{"text":"晚上见"}""")
        assertEquals(ToolPolicy.CONFIRM, kit.policyOfCall(ask))
        assertTrue(kit.askOf(ask).detail.contains("「晚上见」"))
        val out = kit.dispatch(ask) as ToolResult.Done
        assertEquals("晚上见", input.text.toString())
        assertTrue(out.content, out.content.startsWith("填好了"))
        assertEquals(screenTypeLedger("com.tencent.mm", 3), out.ledgerLine)
    }

    @Test
    fun tapGoesByNumberWithoutAskForBackAndByNameWithAskForSend() = runBlocking {
        val byName = ToolCall("1", "screen_tap", """{"target":"发送"}""")
        assertEquals(ToolPolicy.CONFIRM, kit.policyOfCall(byName))
        assertTrue(kit.askOf(byName).detail.contains("往聊天里发消息"))
        val sent = kit.dispatch(byName) as ToolResult.Done
        assertTrue(sent.content, sent.content.contains("多出这几格：") && sent.content.contains("TextView|已送达|"))
        assertTrue(sent.content.contains("不要再点第二下"))

        show(chat)
        val byNumber = ToolCall("2", "screen_tap", """{"target":"第6行"}""")
        assertEquals(ToolPolicy.DIRECT, kit.policyOfCall(byNumber))
        val left = kit.dispatch(byNumber) as ToolResult.Done
        assertTrue(left.content, left.content.startsWith("点的是「返回」"))
        assertEquals("在「com.tencent.mm」那一屏点了一下：多出 1 格、少了 6 格", left.ledgerLine)
    }

    @Test
    fun tapWithTwoRowsOfTheSameNameListsThemAndTapsNothing() = runBlocking {
        show(node("android.widget.FrameLayout", kids = listOf(node("android.widget.Button", "发送", click = true), node("android.widget.Button", "发送", click = true))))
        val tie = call("screen_tap", """{"target":"发送"}""")
        assertTrue(tie.content, tie is ToolResult.Failed && tie.content.contains("第 3 行：Button｜发送"))
    }

    @Test
    fun tapReturnsToTheAppOfTheAskWhenTheConfirmBroughtUsForward() = runBlocking {
        val launcher = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val tap = ToolCall("1", "screen_tap", """{"target":"发送"}""")
        kit.askOf(tap)
        show(node("android.widget.FrameLayout", "允许", pkg = app.packageName))
        launch { delay(200); show(chat) }
        val out = kit.dispatch(tap) as ToolResult.Done
        assertEquals("com.tencent.mm", shadowOf(app).nextStartedActivity.component?.packageName)
        assertTrue(out.content, out.content.startsWith(screenBackNote("com.tencent.mm") + "点的是「发送」"))
    }

    @Test
    fun waitReportsTheChangeOnceTheTargetShows() = runBlocking {
        launch { delay(300); send.performAction(AccessibilityNodeInfo.ACTION_CLICK) }
        val out = call("screen_wait", """{"target":"已送达","timeout":5}""") as ToolResult.Done
        assertTrue(out.content, out.content.startsWith("等到了"))
        assertTrue(out.content, out.content.contains("多出这几格：") && out.content.contains("TextView|已送达|"))
        assertTrue(out.ledgerLine!!.endsWith("条件出现了"))
    }

    @Test
    fun actRunsAShortPlanStepByStep() = runBlocking {
        val steps = """{"steps":[{"action":"type","text":"明天见"},{"action":"tap","target":"发送"}]}"""
        assertTrue(kit.askOf(ToolCall("1", "screen_act", steps)).detail.contains("连着做 2 步"))
        val out = call("screen_act", steps) as ToolResult.Done
        assertTrue(out.content, out.content.startsWith("这一批 2 步都做了"))
        assertTrue(out.content, out.content.contains("TextView|明天见|"))
        assertEquals(screenActLedger("com.tencent.mm", 2, 2, 2, 5), out.ledgerLine)
    }

    @Test
    fun actStopsAtTheFirstStepThatMissesAndRejectsABadPlan() = runBlocking {
        val out = call("screen_act", """{"steps":[{"action":"tap","target":"返回"},{"action":"tap","target":"发送"}]}""")
        assertTrue(out.content, out is ToolResult.Done && out.content.contains("做到第 1 步就停了") && out.content.contains("第 2 步 没做成"))
        val bad = call("screen_act", """{"steps":[{"action":"swipe"}]}""")
        assertTrue(bad.content, bad is ToolResult.Failed && bad.content.contains("「swipe」不认识"))
    }

    @Test
    fun serviceOffEachToolSaysSo() = runBlocking {
        controller.unbind()
        val read = call("screen_read")
        assertTrue(read.content, read is ToolResult.Rejected && read.content.startsWith("看见屏幕上有什么要的是系统里「无障碍"))
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(app).nextStartedActivity.action)
        val off = screenEyeStopSaid(ScreenEye.OFF)
        for ((name, args) in listOf(
            "screen_type" to """{"text":"hi"}""",
            "screen_tap" to """{"target":"发送"}""",
            "screen_wait" to """{"target":"发送"}""",
            "screen_act" to """{"steps":[{"action":"scroll"}]}""",
        )) {
            val out = call(name, args)
            assertTrue("$name: ${out.content}", out is ToolResult.Rejected && out.content.contains(off))
        }
        // Switched on in settings but not bound: no page, and it says which.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "${app.packageName}/.feature.access.RbEye")
        val unbound = call("screen_tap", """{"target":"发送"}""")
        assertTrue(unbound.content, unbound is ToolResult.Failed && unbound.content.contains(screenEyeStopSaid(ScreenEye.NOT_BOUND)))
    }

    @Test
    fun stepBudgetAndUnchangedScreenStopTheRound() = runBlocking {
        repeat(3) { assertFalse(call("screen_read", """{"full":true}""").content.contains("【停一下】")) }
        val fourth = call("screen_read", """{"full":true}""")
        assertTrue(fourth.content, fourth.content.contains("【停一下】连续 3 次读回来的台账一个字都没变"))
        // A step clears the stall; twenty steps end the round's budget and the next tap stops.
        repeat(20) { Screens.noteStep() }
        val tap = call("screen_tap", """{"target":"发送"}""")
        assertTrue(tap.content, tap is ToolResult.Failed && tap.content.startsWith("【停一下】这一次任务已经点了 20 步"))
        assertTrue(send.let { shadowOf(it).performedActions.isEmpty() })
    }

    private suspend fun call(name: String, args: String = "{}"): ToolResult = kit.dispatch(ToolCall("c", name, args))

    private fun show(root: AccessibilityNodeInfo) = shadowOf(controller.get()).setRootInActiveWindow(root)

    private fun node(
        cls: String,
        text: String? = null,
        id: String? = null,
        click: Boolean = false,
        edit: Boolean = false,
        password: Boolean = false,
        kids: List<AccessibilityNodeInfo> = emptyList(),
        pkg: String = "com.tencent.mm",
    ): AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
        className = cls
        this.text = text
        viewIdResourceName = id
        isClickable = click
        isEditable = edit
        isPassword = password
        isEnabled = true
        isVisibleToUser = true
        packageName = pkg
        kids.forEach { shadowOf(this).addChild(it) }
    }
}
