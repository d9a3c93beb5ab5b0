/*
 * Renders the memory list destination as an object implementing the navigation content function
 * type, so it can be passed directly as a destination body. State is read through
 * memoryState.value inside every callback, so each callback acts on the state at the moment the
 * user acts, not at composition.
 */
package dev.beldevio.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.beldevio.mobile.feature.settings.MemoryScreen
import dev.beldevio.mobile.state.LocalMemoryViewModel
import dev.beldevio.mobile.state.MemoryUiState

// The Memory screen plus the system-back policy that closes the frontmost open
// surface: onBack cancels the editor or the pending delete if one is open,
// else pops back off the stack.
internal class AppRootMemoryContent(
    private val memoryState: State<MemoryUiState>,
    private val memoryVm: LocalMemoryViewModel,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // The handler is enabled only while the editor or a pending delete is open, so otherwise
        // the press passes to the next enabled handler.
        BackHandler(
            enabled = memoryState.value.editing != null || memoryState.value.pendingDelete != null,
        ) {
            // If both are set, one press cancels only the editor and a second press cancels the
            // delete.
            if (memoryState.value.editing != null) memoryVm.cancelEdit() else memoryVm.cancelDelete()
        }
        // The toolbar back action repeats the same priority as the system handler above, so both
        // ways of going back behave alike.
        MemoryScreen(
            state = memoryState.value,
            onStartAdd = { memoryVm.startAdd() },
            onStartEdit = { memoryVm.startEdit(it) },
            onDraftChange = { memoryVm.onDraftChange(it) },
            onPickKind = { memoryVm.pickKind(it) },
            onSaveDraft = { memoryVm.save() },
            onCancelEdit = { memoryVm.cancelEdit() },
            onAskDelete = { memoryVm.askDelete(it) },
            onCancelDelete = { memoryVm.cancelDelete() },
            onConfirmDelete = { memoryVm.confirmDelete() },
            onDismissNote = { memoryVm.dismissNote() },
            onBack = {
                if (memoryState.value.editing != null) {
                    memoryVm.cancelEdit()
                } else if (memoryState.value.pendingDelete != null) {
                    memoryVm.cancelDelete()
                } else {
                    // Reached only when neither the editor nor a pending delete is open.
                    nav.popBackStack()
                }
            },
        )
    }
}
