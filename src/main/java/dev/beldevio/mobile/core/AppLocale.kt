/*
 * Keeps the user's chosen AppLang in private SharedPreferences and mirrors it into the Compose
 * state current. switch writes the preference and then the state. set writes only the preference,
 * so current stays stale until init or switch runs. init should run at startup, or current stays
 * SYSTEM even when a choice is saved. wrap reads the preference, not current, and returns a new
 * Context whose configuration carries the resolved locale.
 */
package dev.beldevio.mobile.core

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import dev.beldevio.mobile.domain.model.AppLang
import java.util.Locale

/**
 * 앱 언어 전환기.
 *
 * 전략:
 *  - 선택한 언어를 SharedPreferences 에 저장하고 compose 상태로 노출.
 *  - wrap 에서 저장된 언어와 시스템 언어로 정한 locale 로 context 를 교체.
 */
object AppLocale {

    /**
     * Preference file and key; renaming either drops the language already saved.
     */
    private const val PREF = "rd_lang"
    private const val KEY = "lang"

    /** 전역 reactive 상태. */
    val current: MutableState<AppLang> = mutableStateOf(AppLang.SYSTEM)

    /** 저장된 값을 compose 상태로 끌어올림. */
    fun init(ctx: Context) {
        // Reads from disk, so a choice saved in an earlier session reaches Compose only after this
        // runs.
        current.value = lang(ctx)
    }

    /** 언어 저장 + compose 상태 동기화를 한 번에. */
    fun switch(ctx: Context, value: AppLang) {
        set(ctx, value)
        // The state is updated after the write is queued, so recomposition and a later lang call
        // see the same value.
        current.value = value
    }

    /**
     * When nothing is saved, this passes null to AppLang.fromName.
     */
    fun lang(ctx: Context): AppLang =
        AppLang.fromName(prefs(ctx).getString(KEY, null))

    /**
     * apply writes asynchronously, while lang reads the in-memory preference at once.
     */
    fun set(ctx: Context, value: AppLang) {
        prefs(ctx).edit().putString(KEY, value.name).apply()
    }

    /** 시스템 로캘의 언어 코드. */
    private fun systemLanguage(ctx: Context): String =
        ctx.applicationContext.resources.configuration.locales[0].language

    /** 적용된 로캘 — 저장된 언어와 시스템 언어로 결정. */
    fun effectiveLocale(ctx: Context): Locale =
        Locale(lang(ctx).resolveTag(systemLanguage(ctx)))

    /**
     * Context 를 적용 로캘로 wrap.
     */
    fun wrap(ctx: Context): Context {
        val target = effectiveLocale(ctx)
        // The copy constructor leaves the caller's Configuration unmodified.
        val configuration = Configuration(ctx.resources.configuration).apply {
            setLocale(target)
        }
        // Returns a new Context; the original ctx keeps its old locale.
        return ctx.createConfigurationContext(configuration)
    }

    /**
     * applicationContext gives every caller the same preference file, whatever Context is passed.
     */
    private fun prefs(ctx: Context) =
        ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}
