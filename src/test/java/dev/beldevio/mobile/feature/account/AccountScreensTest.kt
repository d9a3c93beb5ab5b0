package dev.beldevio.mobile.feature.account

import android.os.Environment
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.R
import dev.beldevio.mobile.feature.awaitReal
import dev.beldevio.mobile.feature.awaitText
import dev.beldevio.stubs.cloud.CloudStub
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Login and account from MainActivity (drawer → Log in), with the app pointed at the sign-in
 * stand-in through its debug file, written before the app starts (the app is created lazily).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
@LazyApplication(LazyApplication.LazyLoad.ON)
class AccountScreensTest {
    private val printed = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val stub = CloudStub(plans = mapOf("pro@example.com" to "pro"), log = { printed += it })

    init {
        AndroidKeyStoreStub.install()
        // Where Robolectric will put the app's external files dir (AppGraph.debugFile).
        val files = File(Environment.getExternalStorageDirectory().parentFile, "external-files/Android/data/dev.beldevio.mobile")
        files.mkdirs()
        File(files, AppGraph.DEBUG_FILE).writeText("""{ "cloudBase": "${stub.base}" }""")
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val graph get() = (rule.activity.application as BeldeVioApp).graph

    private fun str(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private fun lastPrinted() = printed.last().substringAfterLast(' ')
    /** A login text field, found by its placeholder (the drawer's search field is on screen too). */
    private fun field(placeholder: String) = rule.onNode(hasSetTextAction() and hasText(placeholder, substring = true))
    private fun button(label: String) = rule.onNode(hasContentDescription(label) and hasClickAction())

    @After fun close() = stub.close()

    private fun openLogin() {
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.onAllNodesWithText(str(R.string.acct_drawer_login)).onFirst().performClick()
        rule.awaitText(str(R.string.login_welcome))
        rule.awaitReal { printed.any { it.startsWith("captcha") } }
    }

    @Test
    fun signInSeeAccountAndSignOut() {
        openLogin()
        field("you@example.com").performTextInput("pro@example.com")
        field(str(R.string.login_captcha_hint)).performTextInput(lastPrinted())
        button(str(R.string.login_send_code)).performClick()
        rule.awaitReal { printed.last().startsWith("code for") }
        rule.onNode(hasSetTextAction() and hasContentDescription(str(R.string.login_code_desc))).performTextInput(lastPrinted())
        button(str(R.string.login_title)).performClick()

        // Signed in, the app goes home; the drawer's account row now opens the account, which
        // shows the address and its plan.
        rule.awaitReal { graph.cloud.state.value != null }
        rule.onNodeWithContentDescription("Open menu").performClick()
        rule.awaitText("pro@example.com")
        rule.onAllNodesWithText("pro@example.com").onFirst().performClick()
        rule.awaitText(str(R.string.acct_logout))
        rule.awaitText(str(R.string.acct_plan_pro))

        // Signing out takes a second tap to confirm.
        rule.onNodeWithText(str(R.string.acct_logout)).performClick()
        rule.onNodeWithText(str(R.string.acct_confirm_logout)).performClick()
        rule.awaitReal { graph.cloud.state.value == null }
    }

    @Test
    fun blankCaptchaAnswerIsRefused() {
        openLogin()
        field("you@example.com").performTextInput("pro@example.com")
        rule.awaitText("pro@example.com")
        button(str(R.string.login_send_code)).assertIsNotEnabled()
    }
}
