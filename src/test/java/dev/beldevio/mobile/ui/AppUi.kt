package dev.beldevio.mobile.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.MainActivity

/** What the UI tests do on the running app: find by text, click, type into the composer, wait. */
typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

val AppRule.graph: AppGraph get() = (activity.application as BeldeVioApp).graph

fun AppRule.count(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().size

fun AppRule.shown(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { count(text, substring) > 0 }

fun AppRule.gone(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { count(text, substring) == 0 }

fun AppRule.tap(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    shown(text, substring)
    val node = onAllNodesWithText(text, substring)[0]
    // Rows further down a scrolling page are brought into view first.
    runCatching { node.performScrollTo() }
    return node.performClick()
}

/** Taps the icon described so; with [last], the one drawn last (the drawer's, over the screen). */
fun AppRule.tapIcon(description: String, last: Boolean = false) {
    waitUntil(15_000) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
    val all = onAllNodesWithContentDescription(description)
    all[if (last) all.fetchSemanticsNodes().size - 1 else 0].performClick()
}

/** Types into the composer, found by its placeholder, and presses its send key. */
fun AppRule.send(placeholder: String, text: String) {
    onNode(hasSetTextAction() and hasContentDescription(placeholder)).performTextReplacement(text)
    // The key turns to Send once the text is in and no answer is still running.
    waitUntil(15_000) { onAllNodesWithContentDescription("Send").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("Send").performClick()
}

fun AppRule.typeInto(placeholder: String, text: String) =
    onNode(hasSetTextAction() and hasContentDescription(placeholder)).performTextInput(text)

fun AppRule.openDrawer() {
    tapIcon("Open menu")
    waitForIdle()
}

fun AppRule.back() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}
