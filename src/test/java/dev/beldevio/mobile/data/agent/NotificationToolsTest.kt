package dev.beldevio.mobile.data.agent

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.feature.notify.NoteTaker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NotificationToolsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val kit = ToolKit(listOf(NotesRecent(app), NotificationsOpen(app), NotificationsDismiss(app)))

    @Test
    fun recentOpenAndDismissActOnTheListedNotification() {
        assertTrue(kit.call("notifications_dismiss", """{"id":"123456"}""") is ToolResult.Rejected)

        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "${app.packageName}/${NoteTaker::class.java.name}")
        val taker = Robolectric.buildService(NoteTaker::class.java).create().get()
        taker.onListenerConnected()
        val tap = PendingIntent.getActivity(app, 0, Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/parcel")), PendingIntent.FLAG_IMMUTABLE)
        val sbn = StatusBarNotification(
            "com.tencent.mm", "com.tencent.mm", 1, null, 10_001, 0,
            Notification.Builder(app, "x").setContentTitle("顺丰").setContentText("快递到了").setContentIntent(tap).build(),
            Process.myUserHandle(), null, System.currentTimeMillis(),
        )
        shadowOf(taker).addActiveNotification(sbn)
        taker.onNotificationPosted(sbn)

        val recent = kit.call("notifications_recent", """{"query":"快递"}""")
        assertTrue(recent.content, recent.content.contains("com.tencent.mm｜顺丰：快递到了"))
        val ref = Regex("号 (\\d{6})").find(recent.content)!!.groupValues[1]

        assertTrue(kit.call("notifications_open", """{"id":"$ref"}""") is ToolResult.Done)
        assertEquals("https://example.com/parcel", shadowOf(app).nextStartedActivity.dataString)
        assertTrue(kit.call("notifications_dismiss", """{"id":"号 $ref"}""") is ToolResult.Done)
        assertEquals(0, taker.activeNotifications.size)
        assertTrue(kit.call("notifications_dismiss", """{"id":"$ref"}""") is ToolResult.Failed)
    }
}
