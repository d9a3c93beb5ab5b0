/*
 * Keeps the same fourteen login screen arguments as LoginScreenLambda0 but forwards them to
 * restartLoginScreenAfterEarlyReturn instead. A holder of this (Composer?, Int) -> Unit value can
 * therefore re-run that path with the original arguments.
 */
package dev.beldevio.mobile.feature.account

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import dev.beldevio.mobile.state.AccountUiState

// Passes the captured login screen arguments on to its early-return restart function.
class LoginScreenLambda2(
    val state: AccountUiState,
    val onValueChange: (Any?) -> Unit,
    val onValueChange1: (Any?) -> Unit,
    val onValueChange2: (Any?) -> Unit,
    val onAction: () -> Unit,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val onAction4: () -> Unit,
    val onAction5: () -> Unit,
    val modifier: Modifier,
    val flags: Int,
    val flags1: Int,
    val flags2: Int
) : (Composer?, Int) -> Unit {
    /**
     * Each invocation supplies a fresh composer and changed value, while the captured arguments
     * stay as constructed.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Keep this order in step with restartLoginScreenAfterEarlyReturn, since the three value
        // callbacks, six actions and three Int flags each share a type.
        restartLoginScreenAfterEarlyReturn(
            state, onValueChange, onValueChange1, onValueChange2, onAction, onAction1, onAction2,
            onAction3, onAction4, onAction5, modifier, flags, flags1, flags2, composer, changed
        )
    }
}
