package dev.beldevio.mobile.data.store

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.core.AppTheme
import dev.beldevio.mobile.domain.model.ThemeMode
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ThemeStoreImplTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun chosenThemeIsStoredAndRestored() = runBlocking<Unit> {
        ThemeStoreImpl(app).setMode(ThemeMode.DARK)
        // A new store (next start) reads it back, and so does the first-frame read in AppTheme.
        assertEquals(ThemeMode.DARK, ThemeStoreImpl(app).mode().first())
        assertEquals(ThemeMode.DARK, AppTheme.mode(app))
        ThemeStoreImpl(app).setMode(ThemeMode.LIGHT)
        assertEquals(ThemeMode.LIGHT, ThemeStoreImpl(app).mode().first())
    }
}
