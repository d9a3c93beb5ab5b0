/*
 * Matches a typed or spoken stream name to one of four volume streams.
 */
package dev.beldevio.mobile.agent

/**
 * 音量的路数：wire 是传输用的名字，said 是说给人听的名字。
 * [of] 把口语别名拢到对应的一路；空输入算媒体，认不出的回 null。
 */
enum class AudioStream(val wire: String, val said: String) {
    MEDIA("media", "媒体"),
    RING("ring", "来电铃声"),
    ALARM("alarm", "闹钟"),
    NOTIFICATION("notification", "通知");

    companion object {
        fun of(raw: String?): AudioStream? {
            // The input is lowercased and a trailing "volume" is removed, so "Ring Volume" becomes
            // "ring"; wire names are checked before the spoken aliases.
            val v = raw?.trim()?.lowercase()?.removeSuffix("volume")?.trim()
            if (v.isNullOrEmpty()) return MEDIA
            return entries.firstOrNull { it.wire == v || it.said == v } ?: when (v) {
                "响铃", "来电", "铃声" -> RING
                "外放", "视频", "音乐", "看视频", "媒体音量" -> MEDIA
                "起床", "闹钟音量" -> ALARM
                "消息音", "通知音" -> NOTIFICATION
                else -> null
            }
        }
    }
}
