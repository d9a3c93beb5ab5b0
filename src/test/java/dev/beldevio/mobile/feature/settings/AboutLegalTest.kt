package dev.beldevio.mobile.feature.settings

import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dev.beldevio.mobile.feature.showScreen
import dev.beldevio.mobile.ui.AboutDestination
import dev.beldevio.mobile.ui.LegalReaderRoute
import dev.beldevio.mobile.ui.Route
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** About and the legal reader, wired as AppRoot wires them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w360dp-h1200dp")
class AboutLegalTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun webViewIn(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    /** About shows the version and opens the website; Privacy Policy loads its page in the WebView. */
    @Test
    fun aboutOpensSiteAndLegalPageLoadsInWebView() {
        val activity = showScreen {
            val nav = rememberNavController()
            NavHost(nav, startDestination = Route.ABOUT) {
                composable(Route.ABOUT) { AboutDestination(nav)(this, it) }
                composable(Route.LEGAL, arguments = listOf(navArgument(Route.LEGAL_ARG) { type = NavType.StringType })) {
                    LegalReaderRoute(it, nav)
                }
            }
        }
        compose.onNodeWithText("v0.1.2").assertExists()
        compose.onNodeWithText("Website").performClick()
        val site = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("studio.example", site.data?.host)

        compose.onNodeWithText("Privacy Policy").performClick()
        compose.waitForIdle()
        val web = webViewIn(activity.window.decorView)!!
        assertEquals(legalUrlOf(LegalDoc.PRIVACY), shadowOf(web).lastLoadedUrl)

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Terms of Service").assertExists()
    }
}
