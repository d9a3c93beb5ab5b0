package dev.beldevio.mobile.feature.automations

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.ActionKind
import dev.beldevio.mobile.agent.ChargeSide
import dev.beldevio.mobile.agent.ReminderRow
import dev.beldevio.mobile.agent.Rule
import dev.beldevio.mobile.agent.TriggerKind
import dev.beldevio.mobile.agent.nextDailyMillis
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.ruleAlarmId
import dev.beldevio.mobile.data.agent.RulesAdd
import dev.beldevio.mobile.data.agent.RulesList
import dev.beldevio.mobile.data.agent.call
import dev.beldevio.mobile.feature.notify.BootReceiver
import dev.beldevio.mobile.feature.notify.NoteTaker
import dev.beldevio.mobile.feature.notify.Reminders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RulesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val am get() = app.getSystemService(AlarmManager::class.java)!!
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun grant() = shadowOf(app).grantPermissions(POST_NOTIFICATIONS)

    private fun rule(id: Int, trigger: TriggerKind, text: String, app: String? = null, keyword: String? = null, side: ChargeSide? = null, minute: Int? = null) =
        Rule(id, "r$id", true, trigger, side, app, keyword, minute, ActionKind.NOTIFY, text, 0L, 0L, 0)

    /** 规则 [id] 发出的那条通知的正文；没发就是 null。 */
    private fun posted(id: Int) = notes.getNotification(ruleAlarmId(id))?.extras?.getString(Notification.EXTRA_TEXT)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun notificationRuleFiresOnAPostedNotification() {
        Rules.save(app, rule(1, TriggerKind.NOTE, "去门口取快递", app = "com.tencent.mm", keyword = "快递"))
        val taker = Robolectric.buildService(NoteTaker::class.java).create().get()
        fun post(text: String) = taker.onNotificationPosted(StatusBarNotification(
            "com.tencent.mm", "com.tencent.mm", 1, null, 10_001, 0,
            Notification.Builder(app, "x").setContentTitle("顺丰").setContentText(text).build(),
            Process.myUserHandle(), null, System.currentTimeMillis(),
        ))
        post("外卖到了")
        assertNull(posted(1))
        post("你的快递到了")
        assertEquals("去门口取快递", posted(1))
        assertEquals(1, Rules.find(app, 1)!!.firedCount)
    }

    @Test
    fun chargeRulesFireOnPlugAndUnplug() {
        PowerReceiver.register(app)
        Rules.save(app, rule(1, TriggerKind.CHARGE, "插上了", side = ChargeSide.PLUG))
        Rules.save(app, rule(2, TriggerKind.CHARGE, "拔掉了", side = ChargeSide.UNPLUG))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_DISCONNECTED)); idle()
        assertEquals(listOf(null, "拔掉了"), listOf(posted(1), posted(2)))
        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED)); idle()
        assertEquals("插上了", posted(1))
    }

    @Test
    fun timeRuleFiresFromItsAlarmAndArmsTheNextDay() {
        Rules.save(app, rule(3, TriggerKind.TIME, "喝水", minute = 450))
        val alarm = shadowOf(am).scheduledAlarms.single()
        assertEquals(nextDailyMillis(450, System.currentTimeMillis()), alarm.triggerAtTime)
        am.cancel(alarm.operation!!)
        alarm.operation!!.send(); idle()
        assertEquals("喝水", posted(3))
        assertEquals(alarm.triggerAtTime, shadowOf(am).scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun bootReArmsTimeRulesAndRemindersAndReportsMissedOnes() {
        val now = System.currentTimeMillis()
        Rules.save(app, rule(3, TriggerKind.TIME, "喝水", minute = 450))
        Reminders.add(app, ReminderRow(1_000_002, "交电费", now + 3_600_000, 10, now))
        Reminders.storeOf(app).upsert(ReminderRow(1_000_004, "开会", now - 60_000, null, now - 120_000))
        // 重启后系统里的闹钟全没了
        shadowOf(am).scheduledAlarms.forEach { am.cancel(it.operation!!) }

        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(3, shadowOf(am).scheduledAlarms.size)
        assertEquals(listOf("交电费"), Reminders.read(app).rows.map { it.title })
        assertEquals("错过的提醒：开会", notes.getNotification(1_000_004).extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun rulesAddAndListThroughTheirToolsSayWhenNotificationsAreOff() {
        shadowOf(app).denyPermissions(POST_NOTIFICATIONS)
        val kit = ToolKit(listOf(RulesAdd(app), RulesList(app)))
        val added = kit.call("rules_add", """{"name":"喝水","trigger":"time","time":"7:30","action":"notify","actionText":"起来喝水"}""")
        assertTrue(added.content, added is ToolResult.Done && added.content.contains("通知权限现在没开，规则照样会跑"))
        assertTrue(kit.call("rules_add", """{"trigger":"charge","action":"notify","actionText":"x"}""") is ToolResult.Failed)
        assertTrue(kit.call("rules_list").content.contains("开着 · 每天 07:30 → 发一条通知（还从来没响过）"))
        assertEquals(1, shadowOf(am).scheduledAlarms.size)
    }
}
