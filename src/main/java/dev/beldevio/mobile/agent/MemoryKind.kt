/*
 * Kinds of memory entry, each with a wire name and a display label.
 */
package dev.beldevio.mobile.agent

enum class MemoryKind(val wire: String) {
    PREFERENCE("preference"),
    FACT("fact"),
    LESSON("lesson");

    val label: String get() = when (this) {
        PREFERENCE -> "偏好"
        FACT -> "事实"
        LESSON -> "教训"
    }

    companion object {
        /**
         * Parsing trims and ignores case; null, blank or unknown values all fall back to FACT.
         */
        fun fromWire(raw: String?): MemoryKind = when (raw?.trim()?.lowercase()) {
            "preference" -> PREFERENCE
            "lesson" -> LESSON
            "fact" -> FACT
            else -> FACT
        }
    }
}
