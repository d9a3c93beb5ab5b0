/*
 * Suspend effect that requests a captcha from the account view model when the current account
 * state calls for one.
 */
package dev.beldevio.mobile.ui

import androidx.compose.runtime.State
import dev.beldevio.mobile.state.AccountUiState
import dev.beldevio.mobile.state.AccountViewModel

/** Loads a captcha only while no session is being restored and the user is not logged in. */
internal class LoadCaptchaEffect(
    private val accountVm: AccountViewModel,
    private val accountState: State<AccountUiState>,
) {
    suspend operator fun invoke() {
        // Both flags are read once per call, so a later state change takes effect only on the next
        // invocation.
        if (!accountState.value.restoring && !accountState.value.loggedIn) {
            accountVm.loadCaptcha()
        }
    }
}
