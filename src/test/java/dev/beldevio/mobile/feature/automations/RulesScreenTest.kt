package dev.beldevio.mobile.feature.automations

import android.app.AlarmManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.feature.openFromSettings
import dev.beldevio.mobile.feature.waitForText
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Local automation rules, reached from MainActivity through settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class RulesScreenTest {
    init { AndroidKeyStoreStub.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app get() = compose.activity.application
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun openRules() {
        compose.openFromSettings("Automation rules")
        compose.waitForText("No rules yet")
        compose.onNodeWithText("Create a rule").performClick()
    }

    /** A daily-time rule is created and armed, switched off (alarm withdrawn), and deleted. */
    @Test
    fun addToggleAndDeleteARule() {
        openRules()
        field("Name").performTextReplacement("Morning")
        compose.onNodeWithText("Daily time").performClick()
        field("Time").performTextReplacement("08:30")
        field("Notification text").performTextReplacement("Good morning")
        compose.onNodeWithText("Create").performClick()
        compose.waitForText("已建好：号")
        val rule = Rules.read(app).rules.single()
        assertTrue(rule.enabled)
        assertEquals(8 * 60 + 30, rule.minuteOfDay)
        assertEquals(1, alarms.scheduledAlarms.size)

        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(5_000) { !Rules.read(app).rules.single().enabled }
        assertTrue(alarms.scheduledAlarms.isEmpty())

        compose.onNode(SemanticsMatcher("delete") { it.config.getOrNull(SemanticsActions.OnClick)?.label == "Delete this rule" })
            .performClick()
        compose.onNodeWithText("Delete").performClick()
        compose.waitForText("已删掉：号")
        assertTrue(Rules.read(app).rules.isEmpty())
    }

    /** A notify rule without its notification text is refused and nothing is stored. */
    @Test
    fun notifyRuleWithoutTextIsRefused() {
        openRules()
        field("Name").performTextReplacement("Parcel")
        compose.onNodeWithText("Create").performClick()
        compose.waitForText("可那句要通知的话没写")
        assertTrue(Rules.read(app).rules.isEmpty())
    }
}
