/*
 * Turns the stored language choice into an "en" or "zh" tag, and fromName restores a choice from
 * its saved name, falling back to SYSTEM when the name is unknown or null.
 */
package dev.beldevio.mobile.domain.model

/**
 * The UI language setting, turned into an effective language tag by
 * [resolveTag].
 */
enum class AppLang {
    /** Follow the device locale: `zh` ⇒ Chinese, anything else ⇒ English. */
    SYSTEM,

    /** Force Chinese (zh). */
    ZH,

    /** Force English (en). */
    EN;

    /**
     * Resolve to the effective two-letter language tag ("en"/"zh").
     * @param systemLanguage the device language (e.g. "zh", "en").
     */
    fun resolveTag(systemLanguage: String): String =
        when (this) {
            // The comparison is exact, so a device language of "zh-CN" or "ZH" does not equal "zh"
            // and resolves to "en".
            SYSTEM -> if (systemLanguage == "zh") "zh" else "en"
            ZH -> "zh"
            EN -> "en"
        }

    companion object {
        /** Parse a name (`SYSTEM`/`ZH`/`EN`); anything unknown ⇒ [SYSTEM]. */
        fun fromName(raw: String?): AppLang =
            entries.firstOrNull { it.name == raw } ?: SYSTEM
    }
}
