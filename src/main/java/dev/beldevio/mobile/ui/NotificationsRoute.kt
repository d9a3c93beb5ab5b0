/*
 * Feeds the pending confirmations and the home state's sessions and connection into the
 * notifications screen, and sends each decision to the confirm view model.
 */
package dev.beldevio.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.feature.info.NotificationsScreen
import dev.beldevio.mobile.state.ConfirmViewModel
import dev.beldevio.mobile.state.HomeUiState

@Composable
internal fun NotificationsRoute(
    confirmVm: ConfirmViewModel,
    nav: NavHostController,
    pending: State<List<Confirmation>>,
    homeState: State<HomeUiState>,
) {
    // Both State values are read during composition, so this route recomposes when either one
    // changes, and editing the connection navigates to the connect route.
    NotificationsScreen(
        pending = pending.value,
        sessions = homeState.value.sessions,
        connection = homeState.value.connection,
        onDecide = { id, d -> confirmVm.decide(id, d) },
        onEdit = { nav.navigate("connect") },
        onBack = { nav.popBackStack() },
    )
}
