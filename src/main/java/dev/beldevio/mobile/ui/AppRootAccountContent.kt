/*
 * Renders the account destination by showing AccountScreen from the shared account state and
 * wiring its actions to AccountViewModel, while a back handler cancels a pending logout.
 */
package dev.beldevio.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.beldevio.mobile.feature.account.AccountScreen
import dev.beldevio.mobile.state.AccountUiState
import dev.beldevio.mobile.state.AccountViewModel

internal class AppRootAccountContent(
	private val accountVm: AccountViewModel,
	private val nav: NavHostController,
	private val accountState: State<AccountUiState>,
) {
	@Composable
	fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		// Keyed on Unit, so the profile refresh runs once each time this destination enters
		// composition rather than on every recomposition.
		LaunchedEffect(Unit) {
			accountVm.refreshProfile()
		}

		// While a logout confirmation is pending, back cancels it instead of leaving the screen.
		BackHandler(
			enabled = accountState.value.logoutArmed,
			onBack = accountVm::cancelLogout,
		)

		// Close pops the navigation back stack directly instead of going through the view model.
		AccountScreen(
			state = accountState.value,
			onRefresh = accountVm::refreshProfile,
			onAskLogout = accountVm::askLogout,
			onCancelLogout = accountVm::cancelLogout,
			onDismissNote = accountVm::dismissNote,
			onClose = nav::popBackStack,
		)
	}
}
