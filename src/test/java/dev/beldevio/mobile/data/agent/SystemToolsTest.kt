package dev.beldevio.mobile.data.agent

import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.Process
import android.provider.Settings
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTextToSpeech

/** Tools that change a phone setting, checked through the system services Robolectric provides. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SystemToolsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val kit = ToolKit(listOf(DeviceStatus(app), VolumeSet(app), BrightnessSet(app), TorchSet(app), DndSet(app), SpeakOut(app), ClipboardRead(app), ClipboardWrite(app)))

    @Test
    fun volumeLandsOnTheNearestStep() {
        val am = app.getSystemService(AudioManager::class.java)!!
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val r = kit.call("volume_set", """{"stream":"media","percent":50}""")
        assertTrue(r.content, r is ToolResult.Done)
        assertEquals((50 * max + 50) / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A stream's own spoken name picks it too.
        assertTrue(kit.call("volume_set", """{"stream":"闹钟","percent":100}""") is ToolResult.Done)
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
    }

    @Test
    fun brightnessNeedsTheWriteSettingsPageThenSetsTheValue() {
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java)!!)
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ERRORED)
        val refused = kit.call("brightness_set", """{"percent":50}""")
        assertTrue(refused.content, refused is ToolResult.Rejected && "修改系统设置" in refused.content)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(app).nextStartedActivity.action)
        ops.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        Settings.System.putInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
        val r = kit.call("brightness_set", """{"percent":50}""")
        assertTrue(r.content, r is ToolResult.Done)
        assertEquals(128, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS))
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Settings.System.getInt(app.contentResolver, Settings.System.SCREEN_BRIGHTNESS_MODE))
    }

    @Test
    fun torchTurnsOnTheFlashCamera() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true)
        val cm = app.getSystemService(CameraManager::class.java)!!
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        Shadow.extract<ShadowCameraCharacteristics>(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cm).addCamera("0", chars)
        val r = kit.call("torch_set", """{"on":"开"}""")
        assertTrue(r.content, r is ToolResult.Done)
        assertTrue(shadowOf(cm).getTorchMode("0"))
    }

    @Test
    fun dndNeedsPolicyAccessThenSetsTheFilter() {
        val nm = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(nm).setNotificationPolicyAccessGranted(false)
        val refused = kit.call("dnd_set", """{"mode":"alarms"}""")
        assertTrue(refused.content, refused is ToolResult.Rejected && "勿扰访问" in refused.content)
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        val r = kit.call("dnd_set", """{"mode":"alarms"}""")
        assertTrue(r.content, r is ToolResult.Done)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS, nm.currentInterruptionFilter)
    }

    @Test
    fun speakHandsTheTextToTheEngine() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault())
        val r = kit.call("speak_out", """{"text":"该出门了"}""") {
            // The engine reports ready through its init callback, which the shadow leaves to the test.
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        }
        assertTrue(r.content, r is ToolResult.Done)
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("该出门了", shadowOf(tts).lastSpokenText)
    }

    @Test
    fun clipboardWriteThenRead() {
        val cm = app.getSystemService(ClipboardManager::class.java)!!
        assertTrue(kit.call("clipboard_write", """{"text":"取件码 4107"}""") is ToolResult.Done)
        assertEquals("取件码 4107", cm.primaryClip!!.getItemAt(0).text)
        val r = kit.call("clipboard_read")
        assertTrue(r.content, r is ToolResult.Done && r.content.endsWith("取件码 4107"))
        cm.setPrimaryClip(ClipData.newPlainText("x", " "))
        assertTrue(kit.call("clipboard_read").content.startsWith("剪贴板里不是能读出来的文字"))
    }

    @Test
    fun statusReadsTheLiveSettings() {
        val am = app.getSystemService(AudioManager::class.java)!!
        am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        val nm = app.getSystemService(NotificationManager::class.java)!!
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
        val r = kit.call("device_status")
        assertTrue(r.content, r is ToolResult.Done && "媒体音量：100%" in r.content && "勿扰：只留闹钟" in r.content && "机型：" in r.content)
    }
}
