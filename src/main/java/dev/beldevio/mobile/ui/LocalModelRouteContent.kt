/*
 * Renders the local model screen from the shared view model state and turns each screen callback
 * into one view model call, so the screen holds no logic of its own. Reading localModelState.value
 * during composition recomposes on every change, and the callbacks re-read it when fired, so they
 * see the current editing flag.
 */
package dev.beldevio.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.beldevio.mobile.feature.settings.LocalModelScreen
import dev.beldevio.mobile.state.LocalModelUiState
import dev.beldevio.mobile.state.LocalModelViewModel

/**
 * The local model route body: hosts [LocalModelScreen] and owns its back contract —
 * back clears an in-flight edit before leaving — plus the Save/Cancel/Delete wiring
 * to [LocalModelViewModel].
 */
internal class LocalModelRouteContent(
    private val localModelVm: LocalModelViewModel,
    private val localModelState: State<LocalModelUiState>,
    private val nav: NavHostController,
) {
    /**
     * Declared as an operator extension on AnimatedContentScope so an instance can be invoked
     * directly as a navigation destination body.
     */
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The editor owns its own back contract: an in-flight edit cancels
        // instead of leaving the route.
        BackHandler(localModelState.value.editing != null) { localModelVm.cancelEdit() }
        // onBack repeats the BackHandler rule so the on-screen back and system back agree: with an
        // edit open both cancel it, otherwise this one pops the route.
        LocalModelScreen(
            state = localModelState.value,
            onBack = { if (localModelState.value.editing != null) localModelVm.cancelEdit() else nav.popBackStack() },
            onAdd = { localModelVm.startAdd() },
            onEdit = { localModelVm.startEdit(it) },
            onDraftChange = { localModelVm.onDraftChange(it) },
            onPresetSelected = { localModelVm.pickPreset(it) },
            onBillingChange = { localModelVm.pickBilling(it) },
            onModelSelected = { localModelVm.pickModel(it) },
            onDiscover = { localModelVm.fetchCatalog() },
            onSave = { localModelVm.save(it) },
            onCancelEdit = { localModelVm.cancelEdit() },
            onActiveSelected = { localModelVm.setActive(it) },
            onDelete = { localModelVm.askDelete(it) },
            onCancelDelete = { localModelVm.cancelDelete() },
            onConfirmDelete = { localModelVm.confirmDelete() },
            onDismissMessage = { localModelVm.dismissNote() },
        )
    }
}
