package dev.beldevio.mobile.ui

import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.core.AppLocale
import dev.beldevio.mobile.core.AppTheme
import dev.beldevio.mobile.designsystem.darkBg
import dev.beldevio.mobile.designsystem.lightBg
import dev.beldevio.mobile.domain.model.AppLang
import dev.beldevio.mobile.domain.model.ThemeMode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app comes up on its first screen in the language and theme chosen before it starts. */
@RunWith(RobolectricTestRunner::class)
class FirstScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    private fun start(lang: AppLang, mode: ThemeMode, composerHint: String, dark: Boolean) {
        val app = ApplicationProvider.getApplicationContext<BeldeVioApp>()
        AppLocale.set(app, lang)
        AppTheme.set(app, mode)
        runBlocking { app.graph.theme.setMode(mode) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitUntil(15_000) { rule.onAllNodesWithText(composerHint).fetchSemanticsNodes().isNotEmpty() }
            scenario.onActivity {
                assertEquals((if (dark) darkBg else lightBg).toArgb(), (it.window.decorView.background as ColorDrawable).color)
            }
        }
    }

    @Test fun startsInBothThemesAndBothLanguages() {
        start(AppLang.EN, ThemeMode.DARK, "Ask the phone assistant…", dark = true)
        start(AppLang.ZH, ThemeMode.LIGHT, "问问手机助手…", dark = false)
    }
}
