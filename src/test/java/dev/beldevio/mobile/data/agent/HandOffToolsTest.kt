package dev.beldevio.mobile.data.agent

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.AlarmClock
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Tools that hand an intent to another app: checked as Robolectric records the started activity. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HandOffToolsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val kit = ToolKit(listOf(DialNumber(app), SmsDraft(app), EmailDraft(app), ShareOut(app), AlarmSet(app), TimerStart(app), AppOpen(app)))

    private fun started(name: String, args: String): Intent {
        val r = kit.call(name, args)
        assertTrue(r.content, r is ToolResult.Done)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun dialFillsTheDialerWithTheCleanNumber() {
        val i = started("dial_number", """{"number":"tel:+86 138-0013 8000"}""")
        assertEquals(Intent.ACTION_DIAL, i.action)
        assertEquals("tel:+8613800138000", i.dataString)
    }

    @Test
    fun smsDraftCarriesNumberAndBody() {
        val i = started("sms_draft", """{"number":"13800138000","text":"我晚点到"}""")
        assertEquals(Intent.ACTION_SENDTO, i.action)
        assertEquals("smsto:13800138000", i.dataString)
        assertEquals("我晚点到", i.getStringExtra("sms_body"))
    }

    @Test
    fun emailDraftCarriesAddressSubjectAndBody() {
        val i = started("email_draft", """{"to":"mailto:zs@example.com","subject":"周报","text":"见附件"}""")
        assertEquals("mailto:zs@example.com", i.dataString)
        assertEquals("周报", i.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("见附件", i.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun shareOpensTheChooserWithTheText() {
        val i = started("share_out", """{"text":"  一段话  "}""")
        assertEquals(Intent.ACTION_CHOOSER, i.action)
        val inner = i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("一段话", inner.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun alarmAndTimerGoToTheClock() {
        val alarm = started("alarm_set", """{"time":"7:05","label":"赶车"}""")
        assertEquals(AlarmClock.ACTION_SET_ALARM, alarm.action)
        assertEquals(7, alarm.getIntExtra(AlarmClock.EXTRA_HOUR, -1))
        assertEquals(5, alarm.getIntExtra(AlarmClock.EXTRA_MINUTES, -1))
        assertEquals("赶车", alarm.getStringExtra(AlarmClock.EXTRA_MESSAGE))
        // 1 min 30 s is rounded up to 2 whole minutes; the extra is in seconds.
        val timer = started("timer_start", """{"minutes":1,"seconds":30}""")
        assertEquals(AlarmClock.ACTION_SET_TIMER, timer.action)
        assertEquals(120, timer.getIntExtra(AlarmClock.EXTRA_LENGTH, -1))
    }

    @Test
    fun aBadArgumentStartsNothing() {
        val r = kit.call("dial_number", """{"number":"张三"}""")
        assertTrue(r.content, r is ToolResult.Failed && "contact_find" in r.content)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun appOpenStartsTheNamedLauncherEntry() {
        val cn = ComponentName("com.example.maps", "com.example.maps.Main")
        val pm = shadowOf(app.packageManager)
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        val i = started("app_open", """{"name":"com.example.maps"}""")
        assertEquals(cn, i.component)
    }
}
