/*
 * Builds a read-only, multi-line snapshot of device state for the agent. run always adds the time,
 * locale and model lines, then calls one helper per section and appends that line only when the
 * helper returns non-null. Each helper wraps its lookup in runCatching, so an exception or a
 * missing system service drops just that line instead of failing the whole call. The lines are
 * joined with newlines into ToolResult.Done, and no setting is ever changed.
 */
package dev.beldevio.mobile.data.agent

import android.app.NotificationManager
import android.content.Context
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.StatFs
import android.provider.Settings

import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.screenEyeLine
import dev.beldevio.mobile.feature.access.Screens

import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.serialization.json.JsonObject

/**
 * 看手机状态：电量 / 联网方式 / 媒体音量 / 屏幕亮度 / 勿扰 / 读屏 / 当前时间 / 系统信息 / 剩余存储。
 * 纯只读，不动任何设置。电量、联网、音量、亮度、勿扰、存储各自兜底——某项读不到就跳过这一行，
 * 不因为一处异常把整只状态查询拽成报错。
 */
class DeviceStatus(private val context: Context) : LocalTool {
    override val name = "device_status"
    override val title = "看手机状态"
    override val description =
        "看这台手机此刻的状态：电量与是否在充电、是否省电、联网方式、媒体音量、屏幕亮度（含自动那一档）、" +
            "勿扰现在哪一档、**读屏（无障碍）那一颗开关现在哪一档**、当前时间、机型与系统版本、剩余存储。" +
            "用户问「还有多少电」「连着什么网」「现在几点」「勿扰开着吗」「你能看见我的屏幕吗」这类问题，" +
            "或者要判断「这条能不能离线做」时用。这一只只读不改：它念回来的音量与亮度不是「已经调过了」的证据，" +
            "要改得叫 volume_set / brightness_set；它念回来的读屏那一档也不是「已经看见这一屏了」的证据，要看得叫 screen_read。"
    override val policy = ToolPolicy.DIRECT

    override suspend fun run(args: JsonObject): ToolResult {
        val lines = mutableListOf<String>()
        // The time is shown to the minute in the system default time zone.
        lines += "时间：${CLOCK.format(LocalDateTime.now(ZoneId.systemDefault()))}"
        val locale = java.util.Locale.getDefault()
        lines += "系统语言：${locale.language}-${locale.country}"
        lines += "机型：${Build.MANUFACTURER} ${Build.MODEL}，Android ${Build.VERSION.RELEASE}（API ${Build.VERSION.SDK_INT}）"
        batteryOf()?.let { lines += it }
        networkOf()?.let { lines += it }
        volumeOf()?.let { lines += it }
        brightnessOf()?.let { lines += it }
        zenOf()?.let { lines += it }
        eyeOf()?.let { lines += it }
        storageOf()?.let { lines += it }
        return ToolResult.Done(lines.joinToString("\n"), false)
    }

    private fun batteryOf(): String? = runCatching {
        // This return exits batteryOf itself, so a missing service also yields null and skips the
        // line.
        val bm = context.getSystemService(BatteryManager::class.java) ?: return null
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a whole percentage.
        val level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        val charging = bm.isCharging
        // A missing PowerManager is read as power saving off and does not drop the battery line.
        val powerSave = context.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        "电量：${level}%（${if (charging) "充电中" else "没充电"}${if (powerSave) "，省电模式开着" else ""}）"
    }.getOrNull()

    private fun networkOf(): String? = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        // No active network, or no capabilities for it, is reported as offline rather than
        // skipped, because this early return supplies a line of its own.
        val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            ?: return "联网：没连上任何网络（离线中）"
        val kinds = buildList {
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) add("WiFi")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) add("蜂窝")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) add("有线")
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) add("VPN")
        }
        // Several transports can apply at once, so WiFi under a VPN reads "WiFi + VPN"; when none
        // matches, the unknown label is used.
        val type = kinds.ifEmpty { listOf("未知方式") }.joinToString(" + ")
        val validated = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            "（已验证可出网）"
        } else {
            "（没验证过，未必真出得去）"
        }
        "联网：$type$validated"
    }.getOrNull()

    private fun volumeOf(): String? = runCatching {
        val am = context.getSystemService(AudioManager::class.java) ?: return null
        val music = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        // The percentage uses integer division, so volume 7 of max 15 gives 700/15 = 46%; a max of
        // 0 reports 0% instead of dividing by zero.
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val busy = am.isMusicActive
        "媒体音量：${if (max <= 0) 0 else music * 100 / max}%（$music/$max）${if (busy) "，正在放东西" else ""}"
    }.getOrNull()

    private fun brightnessOf(): String? = runCatching {
        val resolver = context.contentResolver
        // A missing mode setting defaults to -1, which never equals automatic, so the manual
        // reading below runs.
        val auto = Settings.System.getInt(
            resolver,
            Settings.System.SCREEN_BRIGHTNESS_MODE,
            -1,
        ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
        if (auto) return "屏幕亮度：自动"
        // The raw value is scaled against 255 with integer division, so 128 gives 50%; the default
        // of -1 marks an unreadable setting.
        val raw = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, -1)
        if (raw < 0) "屏幕亮度：读不到" else "屏幕亮度：${raw * 100 / 255}%（0–100 那一档里的 $raw/255）"
    }.getOrNull()

    private fun zenOf(): String? = runCatching {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return null
        "勿扰：${filterSaid(nm.currentInterruptionFilter)}"
    }.getOrNull()

    // 读屏（无障碍）开关现在哪一档：只念状态，不去动它。
    private fun eyeOf(): String? = screenEyeLine(Screens.eye(context))

    private fun storageOf(): String? = runCatching {
        // Free space is measured on the volume that holds the app's files directory.
        val free = StatFs(context.filesDir.path).availableBytes
        // Dividing by 2^30 turns 5368709120 bytes into 5.0 GB; the default locale picks the
        // decimal separator.
        String.format("剩余存储：约 %.1f GB", free.toDouble() / (1L shl 30))
    }.getOrNull()

    private companion object {
        // ENGLISH fixes the formatter's locale, so the numeric timestamp does not depend on the
        // user's language setting.
        val CLOCK: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", java.util.Locale.ENGLISH)
    }
}
