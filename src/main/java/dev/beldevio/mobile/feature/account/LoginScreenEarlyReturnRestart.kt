/*
 * Keeps the same fourteen login screen arguments as LoginScreenRestart but forwards them to
 * restartLoginScreenAfterEarlyReturn instead. A holder of this (Composer?, Int) -> Unit value can
 * therefore re-run that path with the original arguments.
 */
package dev.beldevio.mobile.feature.account

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import dev.beldevio.mobile.state.AccountUiState

// Passes the captured login screen arguments on to its early-return restart function.
class LoginScreenEarlyReturnRestart(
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
     * Each invocation supplies a fresh composer and changed value, while the captured arguments
     * stay as constructed.
     */
    override fun invoke(composer: Composer?, force: Int) {
        // Keep this order in step with restartLoginScreenAfterEarlyReturn, since the three value
        // callbacks, six actions and three Int flags each share a type.
        restartLoginScreenAfterEarlyReturn(
            state, onEmailChange, onCaptchaAnswerChange, onCodeChange, onRefreshCaptcha, onSubmitEmail,
            onSubmitCode, onChangeEmail, onDismissNote, onBack, modifier, changed, changed1, defaults,
            composer, force
        )
    }
}
