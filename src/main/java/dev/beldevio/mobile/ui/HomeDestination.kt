/*
 * Builds the home route's content from injected view-models, state holders and callbacks. The
 * class only stores its dependencies. invoke, called as a composable from the navigation host,
 * reads the current home, local-model, update and voice-listening state and passes it to
 * HomeScreen, so a change in any of them recomposes the screen. User actions flow back out through
 * lambdas that do one of four things: call the home or local-model view-model, navigate to a
 * route, open the drawer on the UI scope, or drive the update controller held by the graph. An
 * image preview is drawn over the screen whenever the home state carries one.
 */
package dev.beldevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.components.AttachKind
import dev.beldevio.mobile.feature.attach.AttachPreview
import dev.beldevio.mobile.feature.home.HomeScreen
import dev.beldevio.mobile.feature.update.UpdateUiState
import dev.beldevio.mobile.state.HomeUiState
import dev.beldevio.mobile.state.HomeViewModel
import dev.beldevio.mobile.state.LocalModelUiState
import dev.beldevio.mobile.state.LocalModelViewModel

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Home route: wires the composable HomeScreen to the home and local-model view-models
 * and the update gate.
 */
    internal class HomeDestination(
    private val uiScope: CoroutineScope,
    private val drawerState: DrawerState,
    private val homeVm: HomeViewModel,
    private val nav: NavHostController,
    private val clipboard: ClipboardManager,
    private val homeState: State<HomeUiState>,
    private val localModelVm: LocalModelViewModel,
    private val voiceTap: () -> Unit,
    private val attachPick: (AttachKind) -> Unit,
    private val cameraUsable: Boolean,
    private val graph: AppGraph,
    private val updateState: State<UpdateUiState>,
    private val localModelState: State<LocalModelUiState>,
    private val voiceListening: MutableState<Boolean>,
) {
    /**
     * Reading each State's value during composition is what subscribes this composable to that
     * state. The navigation host passes in a scope and a back-stack entry, but neither is read
     * here. The copy callback reads homeState.value when it is tapped, so it copies the draft as
     * it is at that moment rather than as it was when the screen last composed.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
            // Box stacks its children in call order, so the AttachPreview emitted after HomeScreen
            // covers it. The preview is shown only while previewImage is non-null, and it goes
            // away once closeImagePreview clears that field through the view-model.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // drawerState.open is a suspending call, which is why the menu callback launches it in
            // uiScope instead of calling it directly. runLabel is null when no card's id equals
            // activeId, for example when there are no cards or no active model. Manage models
            // navigates with launchSingleTop, so repeated taps do not stack copies of the
            // localModels screen. Snooze and install pass today's date from LocalDate.toString,
            // which is in yyyy-MM-dd form.
            HomeScreen(
                state = homeState.value,
                onMenu = { uiScope.launch { drawerState.open() } },
                onSelect = homeVm::select,
                onPick = { homeVm.select(null) },
                onTogglePlan = homeVm::toggleStage,
                onToggleRound = homeVm::toggleRound,
                onSend = homeVm::onComposerSend,
                onStopTask = homeVm::stopLocal,
                onLocalResolve = homeVm::resolveLocalConfirm,
                onConnect = { nav.navigate("connect") },
                onRefresh = { homeVm.refresh(true) },
                onDismissNotice = homeVm::dismissNotice,
                onDismissComposerHint = homeVm::dismissComposerHint,
                onDraft = homeVm::updateDraft,
                onNotifications = { nav.navigate("notifications") },
                onCopy = {
                    clipboard.setText(AnnotatedString(homeState.value.composerDraft))
                    homeVm.copyDone()
                },
                onQuoteMessage = homeVm::quoteFromBubble,
                onClearQuote = homeVm::clearQuote,
                onCanvas = { id -> nav.navigate(Route.artifacts(id)) },
                onCancelRequest = homeVm::requestCancel,
                onCancelKeepRunning = homeVm::keepRunning,
                onCancelConfirm = homeVm::confirmCancelTask,
                onCancelRetryDetail = homeVm::retryDetail,
                onCancelledDismiss = homeVm::dismissCancelled,
                // label of the active model card, if any
                runLabel = localModelState.value.cards
                    .firstOrNull { it.id == localModelState.value.activeId }?.label,
                modelAll = localModelState.value.cards.map { it.id to it.label },
                modelActiveId = localModelState.value.activeId,
                onSwitchModel = { localModelVm.setActive(it) },
                onManageModels = { nav.navigate("localModels") { launchSingleTop = true } },
                onVoiceTap = voiceTap,
                voiceListening = voiceListening.value,
                onAttachPick = attachPick,
                cameraUsable = cameraUsable,
                onAttachRemove = { homeVm.setAttachment(null) },
                onImagePreview = { homeVm.openImagePreview(it) },
                updateUi = updateState.value,
                onDownloadUpdate = { graph.updates.startDownload() },
                onCancelUpdate = { graph.updates.cancelDownload() },
                onSnoozeUpdate = {
                    graph.updates.dismiss(LocalDate.now().toString())
                },
                onInstallUpdate = { graph.updates.install(LocalDate.now().toString()) },
                onReopenUpdate = { graph.updates.showBanner() },
            )
            // image preview drawn over the home screen
            homeState.value.previewImage?.let { uri ->
                AttachPreview(
                    uri,
                    onDismiss = homeVm::closeImagePreview,
                )
            }
            }
    }
}
