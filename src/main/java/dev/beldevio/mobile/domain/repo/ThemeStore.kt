/*
 * Exposes the theme mode as an observable Flow that the suspending setter changes.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.domain.model.ThemeMode
import kotlinx.coroutines.flow.Flow

/** The theme-mode preference store. */
interface ThemeStore {
    fun mode(): Flow<ThemeMode>

    suspend fun setMode(mode: ThemeMode)
}
