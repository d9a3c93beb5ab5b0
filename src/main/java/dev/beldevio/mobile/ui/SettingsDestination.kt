/*
 * Builds the settings screen from the observed home, settings, local model, memory and rules
 * states plus the graph's demo flag. Each action is routed to the settings view model, the folder
 * picker launcher or a navigation route. Reading each State's value during composition subscribes
 * this call to it, so a change in any of the five states recomposes the screen with fresh
 * arguments.
 */
package dev.beldevio.mobile.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.feature.settings.SettingsScreen
import dev.beldevio.mobile.state.HomeUiState
import dev.beldevio.mobile.state.LocalModelUiState
import dev.beldevio.mobile.state.MemoryUiState
import dev.beldevio.mobile.state.RulesUiState
import dev.beldevio.mobile.state.SettingsUiState
import dev.beldevio.mobile.state.SettingsViewModel
import dev.beldevio.mobile.state.localModelGlance
import dev.beldevio.mobile.state.rulesGlance

/**
 * Settings composable host: app prefs, read-only on-device model and memory summaries + counts,
 * and the navigation rows — a back tap pops the back stack.
 *
 * The lifecycle [DisposableEffect] refreshes the settings view model on every ON_RESUME, so
 * state changed outside the app (e.g. in the system settings screens opened from here) is
 * re-read when the user returns.
 */
internal class SettingsDestination(
    private val settingsVm: SettingsViewModel,
    private val graph: AppGraph,
    private val pickFolder: ManagedActivityResultLauncher<Uri?, Uri?>,
    private val nav: NavHostController,
    private val homeState: State<HomeUiState>,
    private val settingsState: State<SettingsUiState>,
    private val localModelState: State<LocalModelUiState>,
    private val memoryState: State<MemoryUiState>,
    private val rulesState: State<RulesUiState>,
) {
    /**
     * Called as the content of a navigation destination; neither the animation scope nor the back
     * stack entry is read here.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Re-read settings state whenever this screen resumes.
        val lifecycleOwner = LocalLifecycleOwner.current
        // Keying on the lifecycle owner means a new owner disposes the old observer and registers
        // a fresh one. Without the onDispose removal the observer would outlive this screen and
        // keep calling refresh.
        DisposableEffect(lifecycleOwner) {
            // Adding an observer to a lifecycle that is already resumed replays ON_RESUME to it,
            // so refresh also runs when the screen first appears, not only on later returns.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) settingsVm.refresh()
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // Both values are read fresh on every recomposition rather than cached, so a connection
        // change or demo flag shows up on the next pass.
        val connection = homeState.value.connection
        val demo = graph.demoMode
        // The glance helpers condense each list into a short summary, and the memory count is just
        // the row list size, so an empty list shows 0. Route strings must match the names
        // registered in the nav graph. launchSingleTop stops a double tap from stacking two copies
        // of the same screen.
        SettingsScreen(
            connection = connection,
            demo = demo,
            keepAlive = settingsState.value.keepAlive,
            notifyPermission = settingsState.value.notifyPermission,
            pairedOnce = settingsState.value.pairedOnce,
            batteryExempt = settingsState.value.batteryExempt,
            theme = settingsState.value.theme,
            localModelGlance = localModelGlance(localModelState.value.cards, localModelState.value.activeId),
            localMemoryCount = memoryState.value.rows.size,
            rulesGlance = rulesGlance(rulesState.value.rows),
            noteAccess = settingsState.value.noteAccess,
            noteLive = settingsState.value.noteLive,
            vaultLabel = settingsState.value.vaultLabel,
            vaultLive = settingsState.value.vaultLive,
            screenEye = settingsState.value.screenEye,
            onKeepAlive = settingsVm::pickKeepAlive,
            onTheme = settingsVm::pickTheme,
            onOpenNotificationSettings = settingsVm::openNotificationSettings,
            onOpenNoteAccessSettings = settingsVm::openNoteAccessSettings,
            onOpenScreenAccessSettings = settingsVm::openScreenAccessSettings,
            onPickVault = { pickFolder.launch(null) },
            onRevokeVault = settingsVm::revokeVault,
            onOpenBatterySettings = settingsVm::openBatterySettings,
            onOpenConnect = { nav.navigate("connect") { launchSingleTop = true } },
            onOpenLocalModels = { nav.navigate("localModels") { launchSingleTop = true } },
            onOpenLocalMemory = { nav.navigate("localMemory") { launchSingleTop = true } },
            onOpenAutomations = { nav.navigate("automations") { launchSingleTop = true } },
            onOpenRules = { nav.navigate("rules") { launchSingleTop = true } },
            onOpenAbout = { nav.navigate("about") { launchSingleTop = true } },
            onBack = { nav.popBackStack() },
        )
    }
}
