/*
 * Renders the login destination by passing the current account state to LoginScreen and routing
 * each user action to a matching AccountViewModel method. Alongside the screen, two keyed effects
 * run: one hands the view model and state to accountStateEffect, the other hands the nav
 * controller to loginNavigationEffect.
 */
package dev.beldevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.beldevio.mobile.feature.account.LoginScreen
import dev.beldevio.mobile.state.AccountUiState
import dev.beldevio.mobile.state.AccountViewModel

internal class AppRootLoginContent(
	private val accountState: State<AccountUiState>,
	private val accountVm: AccountViewModel,
	private val nav: NavHostController,
) {
	@Composable
	fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
		// Restarts whenever restoring or loggedIn changes, and Compose cancels the running
		// coroutine before relaunching it with the new keys.
		LaunchedEffect(accountState.value.restoring, accountState.value.loggedIn) {
			accountStateEffect(
				accountVm = accountVm,
				accountState = accountState,
			)
		}
		// Keyed only on loggedIn, so a change to restoring alone does not relaunch the navigation
		// effect.
		LaunchedEffect(accountState.value.loggedIn) {
			loginNavigationEffect(
				nav = nav,
				accountState = accountState,
			)
		}
		LoginScreen(
			state = accountState.value,
			onEmailChange = accountVm::onEmailChange,
			onCaptchaAnswerChange = accountVm::onCaptchaAnswerChange,
			onCodeChange = accountVm::onCodeChange,
			onRefreshCaptcha = accountVm::loadCaptcha,
			onSubmitEmail = accountVm::requestCode,
			onSubmitCode = accountVm::login,
			onChangeEmail = accountVm::backToEmail,
			onDismissNote = accountVm::dismissNote,
		)
	}
}
