package dev.beldevio.mobile.feature.settings

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.feature.openFromSettings
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** About and the legal reader, from MainActivity's settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class AboutLegalTest {
    init { AndroidKeyStoreStub.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun webViewIn(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webViewIn(g.getChildAt(it)) } }

    /** About shows the version and opens the website; Privacy Policy loads its page in the WebView. */
    @Test
    fun aboutOpensSiteAndLegalPageLoadsInWebView() {
        compose.openFromSettings("About")
        compose.onNodeWithText("v0.1.2").assertExists()
        compose.onNodeWithText("Website").performClick()
        val site = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, site.action)
        assertEquals("studio.example", site.data?.host)

        compose.onNodeWithText("Privacy Policy").performClick()
        compose.waitForIdle()
        val web = webViewIn(compose.activity.window.decorView)!!
        assertEquals(legalUrlOf(LegalDoc.PRIVACY), shadowOf(web).lastLoadedUrl)

        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("Terms of Service").assertExists()
    }
}
