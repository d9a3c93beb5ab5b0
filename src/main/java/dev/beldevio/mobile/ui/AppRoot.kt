/*
 * The app's root composable: the view models built from the graph, the side drawer around a
 * NavHost over every route of Route, the confirmation overlay on top, and the activity-result
 * launchers the screens need (vault folder pick, voice input, attachments). It starts on home; the
 * login route sends the user back there once signed in.
 */
package dev.beldevio.mobile.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.speech.RecognizerIntent
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.feature.attach.rememberAttachPicker
import dev.beldevio.mobile.feature.vault.Vault
import dev.beldevio.mobile.state.AccountUiState
import dev.beldevio.mobile.state.AccountViewModel
import dev.beldevio.mobile.state.ConfirmViewModel
import dev.beldevio.mobile.state.ConnectViewModel
import dev.beldevio.mobile.state.HomeViewModel
import dev.beldevio.mobile.state.LocalMemoryViewModel
import dev.beldevio.mobile.state.LocalModelViewModel
import dev.beldevio.mobile.state.RulesViewModel
import dev.beldevio.mobile.state.SettingsViewModel
import kotlinx.coroutines.launch

/** 应用根：侧栏 + 导航 + 确认浮层。起点是首页。 */
@Composable
fun AppRoot(graph: AppGraph) {
    val context = LocalContext.current
    val app = context.applicationContext as Application
    val homeVm = viewModel {
        HomeViewModel(graph.gateway, graph.snapshots, graph.identities, graph.demoMode, graph.assistant, graph.localAccount)
    }
    val confirmVm = viewModel { ConfirmViewModel(graph.gateway) }
    val accountVm = viewModel { AccountViewModel(graph.cloud, Build.MODEL) }
    val connectVm = viewModel { ConnectViewModel(graph.gateway, graph.debug, graph.trusted) }
    val localModelVm = viewModel { LocalModelViewModel(graph.models, graph.probe, graph.catalog) }
    val memoryVm = viewModel { LocalMemoryViewModel(graph.memories) }
    val rulesVm = viewModel { RulesViewModel(app) }
    val settingsVm = viewModel { SettingsViewModel(app, graph) }

    val homeState = homeVm.state.collectAsState()
    val pending = confirmVm.pending.collectAsState()
    val accountState = accountVm.state.collectAsState()
    val connectState = connectVm.state.collectAsState()
    val localModelState = localModelVm.state.collectAsState()
    val memoryState = memoryVm.state.collectAsState()
    val rulesState = rulesVm.state.collectAsState()
    val settingsState = settingsVm.state.collectAsState()
    val updateState = graph.updates.state.collectAsState()

    val nav = rememberNavController()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val uiScope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val scanning = remember { mutableStateOf(false) }
    val voiceListening = remember { mutableStateOf(false) }

    // The vault folder: picked from settings, or asked for by the assistant through the broker.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
        if (uri != null) Vault.grant(context, uri.toString())
        graph.vault.resolve(uri?.toString())
        settingsVm.refresh()
    }
    val vaultAsk by graph.vault.pending.collectAsState()
    LaunchedEffect(vaultAsk) { if (vaultAsk != null) pickFolder.launch(null) }

    // Voice input: the system recognizer, after the microphone permission when it is missing.
    val recognizer = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        voiceListening.value = false
        val heard = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (heard != null) homeVm.voiceHeard(heard)
    }
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecognizer(context, homeVm, recognizer, voiceListening)
        else homeVm.voiceNote("没有麦克风权限，语音输入用不了；可以在系统设置里给本应用打开。")
    }
    val voiceTap = remember(homeVm) {
        VoiceTap(context, homeVm, recognizer, micPermission, voiceListening)
    }
    val attachPick = rememberAttachPicker(onPicked = homeVm::setAttachment, onFailed = homeVm::attachNote)
    val cameraUsable = remember { context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) }


    val route = nav.currentBackStackEntryAsState().value?.destination?.route
    BackHandler(enabled = drawerState.isOpen) { uiScope.launch { closeDrawer(drawerState) } }
    ModalNavigationDrawer(
        drawerState = drawerState,
        gesturesEnabled = route == Route.HOME || drawerState.isOpen,
        drawerContent = {
            ModalDrawerSheet(drawerContainerColor = LocalRdTokens.current.surface) {
                AppRootDrawerSheet(homeVm, uiScope, drawerState, homeState, nav, accountState)
            }
        },
    ) {
        Box(Modifier.fillMaxSize()) {
            val home = HomeDestination(
                uiScope, drawerState, homeVm, nav, clipboard, homeState, localModelVm, { voiceTap() },
                attachPick, cameraUsable, graph, updateState, localModelState, voiceListening,
            )
            NavHost(nav, startDestination = Route.HOME) {
                composable(Route.HOME) { home(this, it) }
                composable(Route.CONNECT) { AppRootConnectContent(connectVm, nav, scanning, connectState)(this, it) }
                composable(Route.LOGIN) { with(AppRootLoginContent(accountState, accountVm, nav)) { invoke(it) } }
                composable(Route.ACCOUNT) { with(AppRootAccountContent(accountVm, nav, accountState)) { invoke(it) } }
                composable(Route.NOTIFICATIONS) { NotificationsRoute(confirmVm, nav, pending, homeState) }
                composable(
                    Route.ARTIFACTS,
                    arguments = listOf(navArgument(Route.SESSION_ARG) { type = NavType.StringType }),
                ) { ArtifactsRoute(graph, nav, it) }
                composable(Route.AUTOMATIONS) { AutomationsRoute(graph, nav, it) }
                composable(Route.RULES) { RulesRoute(rulesVm, settingsVm, nav, rulesState, settingsState) }
                composable(Route.SETTINGS) {
                    SettingsDestination(
                        settingsVm, graph, pickFolder, nav, homeState, settingsState, localModelState, memoryState, rulesState,
                    )(this, it)
                }
                composable(Route.LOCAL_MODELS) { with(LocalModelRouteContent(localModelVm, localModelState, nav)) { invoke(it) } }
                composable(Route.LOCAL_MEMORY) { AppRootMemoryContent(memoryState, memoryVm, nav)(this, it) }
                composable(Route.ABOUT) { AboutDestination(nav)(this, it) }
                composable(
                    Route.LEGAL,
                    arguments = listOf(navArgument(Route.LEGAL_ARG) { type = NavType.StringType }),
                ) { LegalReaderRoute(it, nav) }
            }
            val overlay = remember(pending, confirmVm) { ConfirmOverlayContent(pending, confirmVm) }
            AnimatedVisibility(pending.value.isNotEmpty(), enter = fadeIn(), exit = fadeOut()) { overlay(this) }
            // 批准/拦下之后的一句回执，点掉即清。
            confirmVm.decisionNote.collectAsState().value?.let { note ->
                InfoBanner(
                    text = note, onDismiss = confirmVm::clearNote,
                    modifier = Modifier.align(Alignment.TopCenter).statusBarsPadding().padding(12.dp),
                )
            }
        }
    }
}

/** 登录页的账号副作用：该要验证码时去要一张。 */
internal suspend fun accountStateEffect(accountVm: AccountViewModel, accountState: State<AccountUiState>) {
    LoadCaptchaEffect(accountVm, accountState)()
}

/** 登录页的导航副作用：登上了就回首页。 */
internal suspend fun loginNavigationEffect(nav: NavHostController, accountState: State<AccountUiState>) {
    NavigateHomeEffect(nav, accountState)()
}

/**
 * 首页话筒键：已在听就不再起；有麦克风权限直接起系统识别，否则先要权限（[micPermission]），
 * 给了再起（[recognizer]）。
 */
internal fun tapVoice(
    context: Context,
    model: HomeViewModel,
    recognizer: ManagedActivityResultLauncher<Intent, ActivityResult>,
    micPermission: ManagedActivityResultLauncher<String, Boolean>,
    listening: MutableState<Boolean>,
): Any? {
    if (listening.value) return null
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
        startRecognizer(context, model, recognizer, listening)
    } else {
        micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }
    return null
}

/** 起系统语音识别；手机上没有识别服务就在输入框下说一句。 */
private fun startRecognizer(
    context: Context,
    model: HomeViewModel,
    recognizer: ManagedActivityResultLauncher<Intent, ActivityResult>,
    listening: MutableState<Boolean>,
) {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    if (intent.resolveActivity(context.packageManager) == null) {
        model.voiceNote("这台手机上没有语音识别服务，语音输入用不了。")
        return
    }
    listening.value = true
    runCatching { recognizer.launch(intent) }.onFailure {
        listening.value = false
        model.voiceNote("语音识别没能打开。")
    }
}
