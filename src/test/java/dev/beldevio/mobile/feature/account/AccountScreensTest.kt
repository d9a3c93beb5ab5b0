package dev.beldevio.mobile.feature.account

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import dev.beldevio.mobile.R
import dev.beldevio.mobile.data.cloud.CloudAccount
import dev.beldevio.mobile.data.cloud.CloudAuthClient
import dev.beldevio.mobile.data.store.CloudSessionStoreImpl
import dev.beldevio.mobile.designsystem.BeldeVioTheme
import dev.beldevio.mobile.feature.awaitReal
import dev.beldevio.mobile.feature.awaitText
import dev.beldevio.mobile.state.AccountViewModel
import dev.beldevio.stubs.cloud.CloudStub
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Login and account screens, switched on the signed-in state as the app's routes switch them, over
 * the real account view model and cloud client against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h2000dp")
class AccountScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val printed = java.util.Collections.synchronizedList(mutableListOf<String>())
    private val stub = CloudStub(plans = mapOf("pro@example.com" to "pro"), log = { printed += it })
    private lateinit var activity: ComponentActivity
    private lateinit var vm: AccountViewModel

    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun lastPrinted() = printed.last().substringAfterLast(' ')

    @Before
    fun setUp() {
        AndroidKeyStoreStub.install()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        vm = AccountViewModel(CloudAccount(CloudAuthClient(base = stub.base), CloudSessionStoreImpl(activity)), "Pixel 9")
        activity.setContent {
            BeldeVioTheme(darkTheme = true) {
                val state by vm.state.collectAsState()
                LaunchedEffect(state.restoring, state.loggedIn) {
                    if (!state.restoring && !state.loggedIn) vm.loadCaptcha()
                }
                if (state.loggedIn) {
                    AccountScreen(
                        state = state,
                        onRefresh = vm::refreshProfile,
                        onAskLogout = vm::askLogout,
                        onCancelLogout = vm::cancelLogout,
                        onDismissNote = vm::dismissNote,
                        onClose = {},
                    )
                } else {
                    LoginScreen(
                        state = state,
                        onEmailChange = vm::onEmailChange,
                        onCaptchaAnswerChange = vm::onCaptchaAnswerChange,
                        onCodeChange = vm::onCodeChange,
                        onRefreshCaptcha = vm::loadCaptcha,
                        onSubmitEmail = vm::requestCode,
                        onSubmitCode = vm::login,
                        onChangeEmail = vm::backToEmail,
                        onDismissNote = vm::dismissNote,
                    )
                }
            }
        }
        rule.awaitReal { vm.state.value.captcha != null }
    }

    @After
    fun close() = stub.close()

    private fun button(label: String) = rule.onNode(hasContentDescription(label) and hasClickAction())

    @Test
    fun signInSeeAccountAndSignOut() {
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextInput("pro@example.com")
        fields[1].performTextInput(lastPrinted())
        button(str(R.string.login_send_code)).performClick()
        rule.awaitReal { vm.state.value.codeSent }
        rule.onNode(hasSetTextAction()).performTextInput(lastPrinted())
        button(str(R.string.login_title)).performClick()

        // Signed in: the account shows the address and its plan.
        rule.awaitText("pro@example.com")
        rule.awaitText(str(R.string.acct_plan_pro))

        // Signing out takes a second tap to confirm; then the login form is back.
        rule.onNodeWithText(str(R.string.acct_logout)).performClick()
        rule.onNodeWithText(str(R.string.acct_confirm_logout)).performClick()
        rule.awaitText(str(R.string.login_welcome))
        assertFalse(vm.state.value.loggedIn)
    }

    @Test
    fun blankCaptchaAnswerIsRefused() {
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("pro@example.com")
        button(str(R.string.login_send_code)).assertIsNotEnabled()
    }
}
