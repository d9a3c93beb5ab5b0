/*
 * Stores the full argument list of one HomeScreen call so Compose can run HomeScreen again with
 * the same inputs when that scope is invalidated. That list holds the UI state, the draft text and
 * suggestions, the update state, every callback, the modifier and all masks. The class keeps
 * nothing beyond these captured values, and each invoke rebuilds the identical call from them.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import dev.beldevio.mobile.components.AttachKind
import dev.beldevio.mobile.feature.update.UpdateUiState
import dev.beldevio.mobile.state.HomeUiState
import kotlin.jvm.functions.Function2

/* Recompose callback for HomeScreen: runs it again with the captured arguments. */
class HomeScreenRestart(
    val state: HomeUiState,
    val onRefresh: () -> Unit,
    val onOpenSession: (String) -> Unit,
    val onQuickConnect: () -> Unit,
    val onDeleteSession: (String) -> Unit,
    val onRenameSession: (String, Boolean) -> Unit,
    val onOpenSettings: () -> Unit,
    val onOpenPairing: () -> Unit,
    val onTextChange: (Boolean) -> Unit,
    val onSend: () -> Unit,
    val onStop: () -> Unit,
    val onMic: () -> Unit,
    val onCamera: () -> Unit,
    val onSuggestion: (String) -> Unit,
    val onAttach: () -> Unit,
    val onClearAttachment: () -> Unit,
    val onPickModel: (String) -> Unit,
    val onDismissError: () -> Unit,
    val onHintAction: (String) -> Unit,
    val onLocalAllow: () -> Unit,
    val onLocalDeny: () -> Unit,
    val onOpenHistory: () -> Unit,
    val onOpenHelp: () -> Unit,
    val onNewChat: () -> Unit,
    val draftText: String?,
    val suggestions: List<Pair<String, String>>,
    val sessionLabel: String?,
    val onSearchChange: (String) -> Unit,
    val onClearSearch: () -> Unit,
    val onRetryAttachment: () -> Unit,
    val localMode: Boolean,
    val onLocalModelSelect: (AttachKind) -> Unit,
    val cameraEnabled: Boolean,
    val onDismissBanner: () -> Unit,
    val onBannerAction: (String) -> Unit,
    val updateState: UpdateUiState,
    val onUpdate: () -> Unit,
    val onUpdateLater: () -> Unit,
    val onUpdateSkip: () -> Unit,
    val onInstallUpdate: () -> Unit,
    val onDismissUpdate: () -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val changed3: Int,
    val changed4: Int,
    val defaults: Int,
    val defaults1: Int,
) : Function2<Composer, Int, Unit> {
    // Each stored value reaches its parameter only by its position in this call. Several long runs
    // share a type, such as the () -> Unit callbacks from onUpdate to onDismissUpdate, so
    // reordering them would still compile but would route taps to the wrong handler.
    override fun invoke(composer: Composer, i: Int) {
        // The 42 parameters needed five change masks at ten per mask, changed through changed4, and
        // two default masks at one bit per parameter, 32 per Int. The rerun body takes only the
        // first change mask, with its lowest bit set to force the rerun.
        composer.rerun(updateChangedFlags(changed or 1)) { HomeScreen(
            state, onRefresh, onOpenSession, onQuickConnect, onDeleteSession, onRenameSession, onOpenSettings,
            onOpenPairing, onTextChange, onSend, onStop, onMic, onCamera, onSuggestion, onAttach,
            onClearAttachment, onPickModel, onDismissError, onHintAction, onLocalAllow, onLocalDeny,
            onOpenHistory, onOpenHelp, onNewChat, draftText, suggestions, sessionLabel, onSearchChange,
            onClearSearch, onRetryAttachment, localMode, onLocalModelSelect, cameraEnabled, onDismissBanner,
            onBannerAction, updateState, onUpdate, onUpdateLater, onUpdateSkip, onInstallUpdate, onDismissUpdate,
            modifier,
        ) }
    }
}
