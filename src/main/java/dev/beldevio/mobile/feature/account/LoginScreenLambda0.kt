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
class LoginScreenLambda0(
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
     * Only the composer and the changed value differ between calls; the captured fields stay
     * fixed.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // The order must match restartLoginScreen exactly, because neighbouring parameters share
        // types and a swap would still compile.
        restartLoginScreen(
            state, onValueChange, onValueChange1, onValueChange2, onAction, onAction1, onAction2,
            onAction3, onAction4, onAction5, modifier, flags, flags1, flags2, composer, changed
        )
    }
}
