package dev.beldevio.mobile.data.agent

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.app.Application
import android.content.ContentValues
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.stubs.providers.CalendarStub
import org.junit.Assert.assertEquals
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
class CalendarToolsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val broker = PermissionBroker()
    private val kit = ToolKit(listOf(CalendarAdd(app, broker), CalendarRead(app, broker), CalendarUpdate(app, broker), CalendarDelete(app, broker)))

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(CalendarStub::class.java, AUTHORITY)
        shadowOf(app).grantPermissions(READ_CALENDAR, WRITE_CALENDAR)
        app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
            put(Calendars.CALENDAR_DISPLAY_NAME, "Personal"); put(Calendars.OWNER_ACCOUNT, "me@example.com")
            put(Calendars.CALENDAR_ACCESS_LEVEL, 700); put(Calendars.VISIBLE, 1); put(Calendars.SYNC_EVENTS, 1)
        })
    }

    private fun event(id: Long) = app.contentResolver.query(Events.CONTENT_URI, null, "_id=?", arrayOf("$id"), null)!!.use { c ->
        if (!c.moveToFirst()) null else Triple(c.getString(c.getColumnIndex(Events.TITLE)), c.getLong(c.getColumnIndex(Events.DTSTART)), c.getLong(c.getColumnIndex(Events.DTEND)))
    }

    private fun addReview(minutes: Int = 90): ToolResult =
        kit.call("calendar_add", """{"title":"评审","time":"+2h","durationMinutes":$minutes}""")

    @Test
    fun addWritesTheEventIntoTheWritableCalendar() {
        val r = addReview()
        assertTrue(r.content, r is ToolResult.Done && "事件号 1" in r.content)
        val (title, start, end) = event(1)!!
        assertEquals("评审", title)
        assertEquals(90 * 60_000L, end - start)
    }

    @Test
    fun readListsTheEventWithItsNumber() {
        addReview()
        val r = kit.call("calendar_read", """{"range":"未来3天"}""")
        assertTrue(r.content, r is ToolResult.Done && "评审" in r.content && "号 1" in r.content && "一共 1 条" in r.content)
    }

    @Test
    fun updateMovesTheEventKeepingItsLengthAndRefusesAnotherTitle() {
        addReview(30)
        val before = event(1)!!
        val wrong = kit.call("calendar_update", """{"eventId":1,"expectTitle":"周会","time":"+5h"}""")
        assertTrue(wrong.content, wrong is ToolResult.Failed && "不是你说的「周会」" in wrong.content)
        assertEquals(before, event(1))
        val r = kit.call("calendar_update", """{"eventId":1,"expectTitle":"评审","time":"+5h"}""")
        assertTrue(r.content, r is ToolResult.Done)
        val (_, start, end) = event(1)!!
        assertEquals(3 * 3_600_000.0, (start - before.second).toDouble(), 60_000.0)
        assertEquals(30 * 60_000L, end - start)
    }

    @Test
    fun deleteRemovesTheEventButARecurringOneOnlyAsASeries() {
        addReview()
        assertTrue(kit.call("calendar_delete", """{"eventId":1,"expectTitle":"评审"}""") is ToolResult.Done)
        assertEquals(null, event(1))
        app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.TITLE, "晨跑"); put(Events.CALENDAR_ID, 1L); put(Events.DTSTART, System.currentTimeMillis() + 3_600_000)
            put(Events.DTEND, System.currentTimeMillis() + 7_200_000); put(Events.RRULE, "FREQ=DAILY")
        })
        val refused = kit.call("calendar_delete", """{"eventId":2,"expectTitle":"晨跑"}""")
        assertTrue(refused.content, refused is ToolResult.Failed && "重复事件" in refused.content && event(2) != null)
        assertTrue(kit.call("calendar_delete", """{"eventId":2,"expectTitle":"晨跑","scope":"series"}""") is ToolResult.Done)
        assertEquals(null, event(2))
    }

    @Test
    fun aDeniedPermissionIsRejectedAsWorded() {
        shadowOf(app).denyPermissions(READ_CALENDAR, WRITE_CALENDAR)
        broker.answerNext(false)
        val add = addReview()
        assertTrue(add.content, add is ToolResult.Rejected && add.content.startsWith("用户没给日历权限"))
        broker.answerNext(false)
        val read = kit.call("calendar_read")
        assertTrue(read.content, read is ToolResult.Rejected && read.content.startsWith("用户没给读日历的权限"))
        assertEquals(null, event(1))
    }
}
