/*
 * Saves and reads the ThemeMode as its enum name in private SharedPreferences; nothing here
 * applies the theme.
 */
package dev.beldevio.mobile.core

import android.content.Context
import dev.beldevio.mobile.domain.model.ThemeMode

/**
 * 앱 테마 설정 — 여기는 저장·조회만 책임진다.
 */
object AppTheme {

    /**
     * Changing either constant loses the mode already saved.
     */
    private const val PREF = "rd_theme_sync"
    private const val KEY = "mode"

    /**
     * Passes null to fromName when nothing is saved.
     */
    fun mode(ctx: Context): ThemeMode =
        ThemeMode.fromName(prefs(ctx).getString(KEY, null))

    /**
     * The write is asynchronous through apply.
     */
    fun set(ctx: Context, value: ThemeMode) {
        prefs(ctx).edit().putString(KEY, value.name).apply()
    }

    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
