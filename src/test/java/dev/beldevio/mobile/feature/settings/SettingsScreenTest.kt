package dev.beldevio.mobile.feature.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.feature.openFromSettings
import dev.beldevio.mobile.feature.waitForText
import dev.beldevio.mobile.domain.model.ThemeMode
import dev.beldevio.mobile.domain.repo.PairingOutcome
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import dev.beldevio.stubs.runner.RunnerStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode

/** Settings reached from MainActivity's drawer, on the app's own graph. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
class SettingsScreenTest {
    init { AndroidKeyStoreStub.install() }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val stub = RunnerStub().start()
    private val app get() = compose.activity.application as BeldeVioApp

    @After fun down() = stub.stop()

    /** Pairs with the runner stand-in (keep-alive needs a paired computer), then opens settings from the drawer. */
    private fun openSettings(pair: Boolean = false) {
        if (pair) assertTrue(runBlocking { app.graph.gateway.pairByQrCode(stub.pairingCode()) } is PairingOutcome.Bound)
        // The store's DataStore outlives a test in this JVM; start each test from keep-alive on.
        runBlocking { app.graph.keepAlive.setEnabled(true) }
        compose.openFromSettings()
    }

    private fun nextIntent(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun keepAliveSwitchesOffAndOn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openSettings(pair = true)
        compose.waitForText("Connected ·")
        val switch = compose.onNode(isToggleable() and hasAnyAncestor(hasText("Stay connected in background")))
        switch.performClick()
        compose.waitUntil(5_000) { runBlocking { app.graph.keepAlive.enabled().first() } == false }
        switch.performClick()
        compose.waitUntil(5_000) { runBlocking { app.graph.keepAlive.enabled().first() } }
    }

    /** With notifications refused, battery optimised and screen reading off, each hint (and the notification-access row) opens its system page. */
    @Test
    fun notificationBatteryAndAccessibilityPagesOpen() {
        openSettings(pair = true)
        compose.waitForText("Needs notification permission")
        compose.onNodeWithText("Open system settings").performClick()
        nextIntent().let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals(app.packageName, it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        compose.onNodeWithText("Turn off optimization").performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextIntent().action)
        compose.onNodeWithText("Go there").performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextIntent().action)
        compose.onNodeWithText("Read notifications").performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextIntent().action)
    }

    /** A theme chip pins the stored theme; a language chip changes the screen's texts. */
    @Test
    fun themeAndLanguageChange() {
        openSettings()
        compose.onNodeWithText("Dark").performClick()
        compose.waitForText("Always Dark")
        assertEquals(ThemeMode.DARK, runBlocking { app.graph.theme.mode().first() })
        compose.onNodeWithText("简体中文").performClick()
        compose.waitForText("后台保持连接")
        compose.onNodeWithText("设置").assertExists()
    }

    /** The file-access row picks a folder through the system picker; Revoke gives it back. */
    @Test
    fun vaultFolderPickedAndRevoked() {
        openSettings()
        compose.waitForText("No folder chosen")
        compose.onNodeWithText("File access").performClick()
        val ask = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ask.intent.action)
        val tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADocuments")
        shadowOf(compose.activity).receiveResult(ask.intent, Activity.RESULT_OK, Intent().setData(tree))
        compose.waitForText("· readable")
        compose.onNodeWithText("Revoke").performClick()
        compose.waitForText("No folder chosen")
        assertTrue(app.contentResolver.persistedUriPermissions.isEmpty())
    }
}
