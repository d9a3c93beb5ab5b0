package dev.beldevio.mobile.designsystem

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BeldeVioThemeTest {

    /** Reads what the theme provides to its content: the Rd text token and Material's background. */
    private fun provided(dark: Boolean): Pair<Color, Color> {
        var seen: Pair<Color, Color>? = null
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            BeldeVioTheme(darkTheme = dark) { seen = LocalRdTokens.current.text to MaterialTheme.colorScheme.background }
        }
        ShadowLooper.idleMainLooper()
        return seen!!
    }

    @Test
    fun darkFlagPicksTheDarkOrTheLightTokenSet() {
        assertEquals(darkText to darkBg, provided(dark = true))
        assertEquals(lightText to lightBg, provided(dark = false))
    }
}
