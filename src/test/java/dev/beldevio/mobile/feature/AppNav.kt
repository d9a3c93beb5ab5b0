package dev.beldevio.mobile.feature

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

/** Waits until some node's text contains [text]. */
fun ComposeTestRule.waitForText(text: String, ms: Long = 10_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** From MainActivity's home: opens the drawer, then settings, then the settings row titled [row] if given. */
fun ComposeTestRule.openFromSettings(row: String? = null) {
    onNodeWithContentDescription("Open menu").performClick()
    onAllNodesWithContentDescription("Settings").onFirst().performClick()
    waitForText("Stay connected in background")
    if (row != null) onNodeWithText(row).performClick()
}
