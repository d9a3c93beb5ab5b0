/*
 * Suspend effect that moves from the login route to home once the account state shows a login.
 */
package dev.beldevio.mobile.ui

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import dev.beldevio.mobile.state.AccountUiState

/**
 * Once logged in, navigates home and clears the login entry so back
 * never returns here.
 */
internal class NavigateHomeEffect(private val nav: NavHostController, private val accountState: State<AccountUiState>) {
    suspend operator fun invoke() {
        if (accountState.value.loggedIn) {
            // popUpTo with inclusive drops login itself, and launchSingleTop stops a repeat call
            // from stacking a second home entry.
            nav.navigate("home") {
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}
