package dev.beldevio.mobile.feature

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import dev.beldevio.mobile.designsystem.BeldeVioTheme
import org.robolectric.Robolectric

/**
 * Shows [content] in a plain activity under the app theme, for screen tests run with
 * createEmptyComposeRule() until MainActivity hosts the screens.
 */
fun showScreen(content: @Composable () -> Unit): ComponentActivity =
    Robolectric.buildActivity(ComponentActivity::class.java).setup().get().apply {
        setContent { BeldeVioTheme(darkTheme = false) { content() } }
    }
