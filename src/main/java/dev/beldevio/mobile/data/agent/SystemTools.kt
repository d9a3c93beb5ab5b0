/*
 * Helpers shared by the agent's system-setting tools. They turn the tools' enum choices into
 * platform constants, read system state back, and build the ToolResult text the model sees.
 * notSettled reports a write whose read-back differs from what was asked. openSpecialPage sends
 * the user to a settings screen and only ever answers Rejected or Failed, never success. filterOf
 * maps a do-not-disturb level out to a filter, and filterSaid puts a read-back filter into words.
 */
package dev.beldevio.mobile.data.agent

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.provider.Settings

import dev.beldevio.mobile.agent.AudioStream
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.ZenKind

// 写进系统的值回读不一致时,给模型的失败说明:照实说没改成,不要再试。
internal fun notSettled(what: String, want: String, got: String): ToolResult =
    ToolResult.Failed(
        "$what 这一笔没落住：要写的是 $want，回读回来是 $got。" +
            "系统那一格还是原来的样子，用户什么都看不见。" +
            "照实说这一条没改成（多半是被勿扰或这台机器的 ROM 锁住了），" +
            "请用户自己在系统那一格上看一眼，**不要连着再试第二次，也不要说「已经调好了」**。",
    )

// 把用户送到系统里的特殊权限页。跳成功也返回 Rejected:权限得用户自己开,开好之前不要再调。
internal fun openSpecialPage(context: Context, action: String, page: String, need: String): ToolResult =
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK is required because a plain Context, unlike an Activity, cannot
        // start an activity without it. runCatching also catches the case where no screen handles
        // the action, which goes to the Failed branch naming the exception's simple class.
        context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.fold(
        onSuccess = {
            ToolResult.Rejected(
                "${need}要的是系统里「${page}」那一颗开关，那不是会弹框的运行时权限，" +
                    "所以我不能自己拿。已经把用户带到那一页，让他把本 App 开上，" +
                    "回来说一句就接着办。**在他说开好了之前不要再调这一只手**——" +
                    "那只会把他一次次踢出 App。",
            )
        },
        onFailure = {
            ToolResult.Failed(
                "跳不到「${page}」那一页（${it.javaClass.simpleName}，" +
                    "这台机器的 ROM 改过路径）。让用户自己在系统设置里搜「${page}」" +
                    "把本 App 开上，开完再说一句。",
            )
        },
    )

// 音量通道的名字 → 平台 AudioManager 常量。
internal fun streamTypeOf(kind: AudioStream): Int = when (kind) {
    // The when has no else, so it must cover every AudioStream; adding a new stream kind will not
    // compile until it is mapped here.
    AudioStream.MEDIA -> AudioManager.STREAM_MUSIC
    AudioStream.RING -> AudioManager.STREAM_RING
    AudioStream.ALARM -> AudioManager.STREAM_ALARM
    AudioStream.NOTIFICATION -> AudioManager.STREAM_NOTIFICATION
}

// 屏幕亮度模式的系统键:true=自动,false=手动。读不到时返回 false。
internal fun autoBrightnessOn(context: Context): Boolean =
    runCatching {
        // A missing key yields the MANUAL default, so the comparison is false; any thrown
        // exception also ends as false through getOrDefault.
        Settings.System.getInt(
            context.contentResolver,
            Settings.System.SCREEN_BRIGHTNESS_MODE,
            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
        ) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC
    }.getOrDefault(false)

// 勿扰档位的名字 → NotificationManager 过滤项。返回 null = 这台设备上没有这一档:ALARMS 需 API 29+。
internal fun filterOf(kind: ZenKind): Int? =
    when (kind) {
        ZenKind.OFF -> NotificationManager.INTERRUPTION_FILTER_ALL
        ZenKind.PRIORITY -> NotificationManager.INTERRUPTION_FILTER_PRIORITY
        // ALL maps to INTERRUPTION_FILTER_NONE, the filter that lets nothing through, so ALL names
        // what gets silenced rather than what passes.
        ZenKind.ALL -> NotificationManager.INTERRUPTION_FILTER_NONE
        // On devices below API 29 this returns null instead of a filter, so the caller learns the
        // alarms-only level cannot be set there.
        ZenKind.ALARMS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationManager.INTERRUPTION_FILTER_ALARMS
        } else {
            null
        }
    }

// 勿扰读回的翻译。
internal fun filterSaid(filter: Int): String =
    when {
        // Any code not matched falls to the else text with the raw number, e.g. a filter of 7
        // reads as 读不出（7）; below API 29 the ALARMS value also lands there.
        filter == NotificationManager.INTERRUPTION_FILTER_ALL -> "关着"
        filter == NotificationManager.INTERRUPTION_FILTER_PRIORITY -> "只放重要的"
        filter == NotificationManager.INTERRUPTION_FILTER_NONE -> "全部静音"
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            filter == NotificationManager.INTERRUPTION_FILTER_ALARMS -> "只留闹钟"
        else -> "读不出（$filter）"
    }
