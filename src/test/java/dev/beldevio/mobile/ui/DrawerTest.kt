package dev.beldevio.mobile.ui

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import dev.beldevio.mobile.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DrawerTest {
    @get:Rule val rule: AppRule = createAndroidComposeRule<MainActivity>()

    /** Opens [text] and waits for [expect] on the page it leads to, then comes back to [from]. */
    private fun visit(text: String, expect: String, from: String) {
        rule.tap(text)
        rule.waitUntil(15_000) { rule.count(expect) > 0 && rule.count(from) == 0 }
        rule.back()
        rule.shown(from)
    }

    @Test fun drawerReachesEveryRoute() {
        rule.openDrawer()
        rule.tapIcon("Notifications", last = true)
        rule.shown("All clear")
        rule.back()
        rule.openDrawer()
        rule.tap("Log in")
        rule.shown("Email")
        rule.back()
        rule.openDrawer()
        rule.tapIcon("Settings")
        rule.shown("Settings")
        visit("Connect computer", "No computer paired yet", "Settings")
        visit("Assistant model", "No models yet", "Settings")
        visit("Memory", "Nothing remembered yet", "Settings")
        visit("Scheduled tasks", "Scheduled tasks", "Assistant model")
        visit("Automation rules", "Automation rules", "Assistant model")
        rule.tap("About")
        rule.shown("Legal")
        visit("Terms of Service", "Terms of Service", "Legal")
        rule.back()
        rule.shown("Settings")
    }

    @Test fun localSessionsAreSelectedRenamedAndDeleted() {
        // Two new chats, each titled by its first question; the second is the one open.
        rule.openDrawer()
        rule.tapIcon("New chat")
        rule.send("Ask the phone assistant…", "plan the trip")
        rule.shown("plan the trip")
        rule.openDrawer()
        rule.tapIcon("New chat")
        rule.send("Ask the phone assistant…", "buy milk")
        rule.shown("buy milk")

        rule.openDrawer()
        rule.tap("plan the trip")
        rule.waitUntil(15_000) { rule.count("plan the trip") > 1 && rule.count("buy milk") == 1 }

        rule.openDrawer()
        rule.onAllNodesWithText("buy milk")[0].performTouchInput { longClick() }
        rule.onNode(hasSetTextAction() and hasText("buy milk")).performTextReplacement("groceries")
        rule.tap("Save")
        rule.shown("groceries")
        rule.gone("buy milk")

        rule.onAllNodesWithText("groceries")[0].performTouchInput { longClick() }
        rule.tap("Delete")
        rule.tap("Confirm delete")
        rule.gone("groceries")
    }
}
