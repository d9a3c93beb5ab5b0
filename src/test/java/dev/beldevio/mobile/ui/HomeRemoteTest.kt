package dev.beldevio.mobile.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import dev.beldevio.mobile.MainActivity
import dev.beldevio.stubs.runner.RunnerStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Home and notifications against the runner stand-in, paired the way the connect page pairs. */
@RunWith(RobolectricTestRunner::class)
class HomeRemoteTest {
    @get:Rule val rule: AppRule = createAndroidComposeRule<MainActivity>()
    private val stub = RunnerStub(stepMs = 1500).start()

    @Before fun pairAndGoRemote() {
        runBlocking { rule.graph.gateway.pairByQrCode(stub.pairingCode()) }
        rule.openDrawer()
        rule.tap("Remote")
        rule.back()
        rule.shown("LAN")
    }

    @After fun down() = stub.stop()

    @Test fun sessionsTaskFollowUpAndTwoStepCancel() {
        rule.send("Tell your computer what to do…", "tidy the downloads")
        // The new session opens and its approval comes up over the screen; allow it to go on.
        rule.tap("批准执行")
        rule.gone("批准执行")
        rule.shown("tidy the downloads")
        rule.send("Add a follow-up…", "and sort by date")
        rule.shown("and sort by date")
        rule.tap("取消任务")
        rule.tap("再点一次确认取消")
        rule.shown("已发出取消，任务会在那台电脑上停下")
        // Back to the list: the session the stand-in keeps is listed in its group.
        rule.tapIcon("New chat")
        rule.gone("取消任务")
        rule.tap("1 sessions")
        rule.shown("tidy the downloads")
    }

    @Test fun notificationsAndOverlayAllowAndDeny() {
        rule.tapIcon("Notifications")
        rule.shown("All clear")
        runBlocking { rule.graph.gateway.startTask("write notes", null) }
        // Listed on the page and over it; denied from the overlay.
        rule.shown("生成产物", substring = true)
        rule.tap("拒绝")
        rule.shown("已拦下")
        rule.shown("All clear")
        runBlocking { rule.graph.gateway.startTask("write more notes", null) }
        rule.shown("Allow")
        rule.tap("Allow")
        rule.gone("批准执行")
        rule.shown("已批准", substring = true)
        rule.shown("All clear")
    }
}
