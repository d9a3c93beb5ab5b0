/*
 * Holds every argument of one login screen call as fields and exposes them as a function of a
 * Composer and an Int. Anyone holding only that function type can then run the login screen again
 * with the same values.
 */
package dev.beldevio.mobile.feature.account

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import dev.beldevio.mobile.state.AccountUiState

// Passes the captured login screen arguments on to its restart function.
class LoginScreenRestart(
    val state: AccountUiState,
    val onEmailChange: (Any?) -> Unit,
    val onCaptchaAnswerChange: (Any?) -> Unit,
    val onCodeChange: (Any?) -> Unit,
    val onRefreshCaptcha: () -> Unit,
    val onSubmitEmail: () -> Unit,
    val onSubmitCode: () -> Unit,
    val onChangeEmail: () -> Unit,
    val onDismissNote: () -> Unit,
    val onBack: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaults: Int
) : (Composer?, Int) -> Unit {
    /**
     * Only the composer and the changed value differ between calls; the captured fields stay
     * fixed.
     */
    override fun invoke(composer: Composer?, force: Int) {
        // The order must match restartLoginScreen exactly, because neighbouring parameters share
        // types and a swap would still compile.
        restartLoginScreen(
            state, onEmailChange, onCaptchaAnswerChange, onCodeChange, onRefreshCaptcha, onSubmitEmail,
            onSubmitCode, onChangeEmail, onDismissNote, onBack, modifier, changed, changed1, defaults,
            composer, force
        )
    }
}
