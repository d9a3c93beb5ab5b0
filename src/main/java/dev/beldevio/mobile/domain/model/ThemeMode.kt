/*
 * Holds the theme choice. resolve lets SYSTEM defer to the caller's systemDark flag, while DARK
 * and LIGHT fix the answer.
 */
package dev.beldevio.mobile.domain.model

enum class ThemeMode {
    SYSTEM,
    DARK,
    LIGHT,
    ;

    fun resolve(systemDark: Boolean): Boolean =
        when (this) {
            SYSTEM -> systemDark
            DARK -> true
            LIGHT -> false
        }

    companion object {
        /**
         * The name match is exact and case-sensitive, so null or "dark" falls back to SYSTEM.
         */
        fun fromName(raw: String?): ThemeMode = entries.firstOrNull { it.name == raw } ?: SYSTEM
    }
}
