/*
 * Keeps the chosen theme mode as its enum name in a preferences DataStore and exposes it as a
 * flow; setting a mode applies it through AppTheme, then stores it.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import dev.beldevio.mobile.core.AppTheme
import dev.beldevio.mobile.domain.model.ThemeMode
import dev.beldevio.mobile.domain.repo.ThemeStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The delegate gives one shared DataStore per process, so every ThemeStoreImpl reads and writes
 * the same file.
 */
private val Context.themeStore by preferencesDataStore(name = "rd_theme")

/** Persists the selected theme mode in a preferences DataStore. */
class ThemeStoreImpl(private val context: Context) : ThemeStore {

    companion object {
        val KEY = stringPreferencesKey("mode")
    }

    // Emits again on each DataStore change; when no mode was ever saved, ThemeMode.fromName
    // receives null.
    override fun mode(): Flow<ThemeMode> =
        context.themeStore.data.map { ThemeMode.fromName(it[KEY]) }

    override suspend fun setMode(mode: ThemeMode) {
        // Applied through AppTheme before the DataStore write.
        AppTheme.set(context, mode)
        context.themeStore.edit { it[KEY] = mode.name }
    }
}
