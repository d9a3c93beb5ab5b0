package dev.beldevio.mobile.feature

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.robolectric.Shadows.shadowOf

/**
 * Waits in real time for [done]: the stand-ins answer on their own threads, and the compose rule's
 * waitUntil counts virtual time under Robolectric, so it gives up before a reply can land.
 */
fun ComposeTestRule.awaitReal(timeoutMs: Long = 15_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // A frame, not waitForIdle: the app's own animations never let it go idle.
        mainClock.advanceTimeByFrame()
        if (done()) return
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        Thread.sleep(50)
    }
}

/** Waits in real time until a node shows [text] (or contains it). */
fun ComposeTestRule.awaitText(text: String) = awaitReal {
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}
