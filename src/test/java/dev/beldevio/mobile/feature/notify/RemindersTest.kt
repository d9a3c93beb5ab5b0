package dev.beldevio.mobile.feature.notify

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.data.agent.RemindersAdd
import dev.beldevio.mobile.data.agent.RemindersCancel
import dev.beldevio.mobile.data.agent.RemindersList
import dev.beldevio.mobile.data.agent.call
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemindersTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val kit = ToolKit(listOf(RemindersAdd(app), RemindersList(app), RemindersCancel(app)))
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun add(): Int {
        val r = kit.call("reminders_add", """{"time":"+30m","title":"取快递","advanceMinutes":10}""")
        assertTrue(r.content, r is ToolResult.Done)
        return Regex("号 (\\d+)").find(r.content)!!.groupValues[1].toInt()
    }

    private fun fire(alarm: ScheduledAlarm) {
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun remindersAddListAndCancelThroughTheirTools() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val id = add()
        assertEquals(2, alarms.scheduledAlarms.size)
        assertTrue(kit.call("reminders_list").content.contains("「取快递」［号 $id·提前 10 分钟］"))

        assertTrue(kit.call("reminders_cancel", """{"id":$id,"expectTitle":"买菜"}""") is ToolResult.Failed)
        val done = kit.call("reminders_cancel", """{"id":$id,"expectTitle":"取快递"}""")
        assertTrue(done.content, done is ToolResult.Done)
        assertEquals(0, alarms.scheduledAlarms.size)
        assertTrue(Reminders.read(app).rows.isEmpty())
    }

    @Test
    fun reminderFiresItsAdvanceNoticeThenOnTimeAndSnoozes() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val id = add()
        val (early, onTime) = alarms.scheduledAlarms.sortedBy { it.triggerAtTime }
        assertEquals(10 * 60_000L, onTime.triggerAtTime - early.triggerAtTime)

        fire(early)
        assertEquals("提前提醒：取快递", notes.getNotification(id).title)
        assertEquals(1, Reminders.read(app).rows.size)

        fire(onTime)
        val due = notes.getNotification(id)
        assertEquals("取快递", due.title)
        assertTrue(Reminders.read(app).rows.isEmpty())

        // 「稍后提醒」：撤下通知，按原号 10 分钟后重定
        val before = System.currentTimeMillis()
        due.actions.single().actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notes.getNotification(id))
        val row = Reminders.read(app).rows.single()
        assertEquals(id, row.id)
        assertTrue(row.atMillis - before in 10 * 60_000L..11 * 60_000L)
        assertEquals(row.atMillis, alarms.scheduledAlarms.single().triggerAtTime)
    }

    @Test
    fun refusedNotificationPermissionIsSaidAndNothingIsPosted() {
        val r = kit.call("reminders_add", """{"time":"+30m","title":"取快递"}""")
        assertTrue(r.content.contains("通知权限现在没开，到点了你看不见这一条"))
        assertTrue(!Notifier.allowed(app))

        fire(alarms.scheduledAlarms.single())
        assertTrue(notes.allNotifications.isEmpty())
    }
}
