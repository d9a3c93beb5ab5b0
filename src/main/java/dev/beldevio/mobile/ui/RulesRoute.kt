/*
 * Connects the rules screen to two view models: creating, toggling, deleting and refreshing rules
 * go to the rules view model, while the notification permission flag and the shortcut to
 * notification settings come from the settings view model.
 */
package dev.beldevio.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import dev.beldevio.mobile.feature.automations.RulesScreen
import dev.beldevio.mobile.state.RulesUiState
import dev.beldevio.mobile.state.RulesViewModel
import dev.beldevio.mobile.state.SettingsUiState
import dev.beldevio.mobile.state.SettingsViewModel

@Composable
internal fun RulesRoute(
    rulesVm: RulesViewModel,
    settingsVm: SettingsViewModel,
    nav: NavHostController,
    rulesState: State<RulesUiState>,
    settingsState: State<SettingsUiState>,
) {
    // Keyed on Unit, so the refresh runs once when the route enters composition, not on every
    // recomposition, and the screen can ask again through onRefresh.
    LaunchedEffect(Unit) { rulesVm.refresh() }
    RulesScreen(
        state = rulesState.value,
        notifyPermission = settingsState.value.notifyPermission,
        onCreate = { f -> rulesVm.create(f) },
        onToggle = { id, on -> rulesVm.toggle(id, on) },
        onDelete = { id -> rulesVm.remove(id) },
        onDismissNote = { rulesVm.dismissNote() },
        onOpenNotifSettings = { settingsVm.openNotificationSettings() },
        onRefresh = { rulesVm.refresh() },
        onBack = { nav.popBackStack() },
    )
}
