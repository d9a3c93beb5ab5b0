/*
 * Pairs each do-not-disturb mode with a wire key and a spoken line. It also parses loose user text
 * back into a mode, returning null when nothing matches.
 */
package dev.beldevio.mobile.agent

import java.util.Locale

/** The four do-not-disturb modes — off / priority-only / alarms-only / total silence. */
enum class ZenKind(val wire: String, val said: String) {
    OFF("off", "关掉勿扰"),
    PRIORITY("priority", "只放重要的进来"),
    ALARMS("alarms", "只留闹钟响"),
    ALL("all", "全部静音");

    companion object {
        /**
         * Map a free-text `state` onto a mode. Accepts the wire keys ("off"/"priority"/"alarms"/"all")
         * and a few zh and en phrasings ("关"/"重要"/"闹钟"/"静音", "priority only", ...).
         * Blank → [ALL]; unknown → null.
         */
        fun of(raw: String?): ZenKind? {
            // Locale.ROOT keeps lowercasing stable across device locales; null and whitespace-only
            // input both become empty.
            val s = raw?.trim()?.lowercase(Locale.ROOT).orEmpty()
            if (s.isEmpty()) return ALL
            // Only whole strings match, and wire keys are checked first: " Priority Only " becomes
            // "priority only" and gives PRIORITY, while "turn off" gives null.
            return entries.firstOrNull { it.wire == s } ?: when (s) {
                "关", "关闭", "取消", "不勿扰", "false" -> OFF
                "优先", "星标", "重要", "priority only" -> PRIORITY
                "闹钟", "只留闹钟", "alarms only" -> ALARMS
                "on", "true", "开", "开启", "是", "别吵", "勿扰", "静音" -> ALL
                else -> null
            }
        }
    }
}
