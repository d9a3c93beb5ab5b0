/*
 * Builds the side drawer's content from home and account state and hands it to NavDrawer in one
 * call. It derives the display values first: the email or a not-logged-in label, the plan label,
 * and the pending-confirmation badge. It then wires each drawer action to HomeViewModel calls,
 * closing the drawer and navigation. Each callback is remembered on the objects it captures, so it
 * is rebuilt only when one of those changes. Closing the drawer is launched on uiScope and not
 * awaited, so view-model calls and navigation run at once while the close animation plays.
 */
package dev.beldevio.mobile.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController

import dev.beldevio.mobile.R
import dev.beldevio.mobile.data.cloud.drawerPlan
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.feature.account.drawerPlanLabel
import dev.beldevio.mobile.feature.drawer.DrawerTab
import dev.beldevio.mobile.feature.drawer.NavDrawer
import dev.beldevio.mobile.feature.drawer.NewTaskRoute
import dev.beldevio.mobile.feature.drawer.newTaskRoute
import dev.beldevio.mobile.state.AccountUiState
import dev.beldevio.mobile.state.HomeUiState
import dev.beldevio.mobile.state.HomeViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 侧栏抽屉内容：
 * - 远程会话点击 → select + 关抽屉；
 * - 本地会话点击 → selectLocalSession + 关抽屉；本地会话可重命名/删除；
 * - 新建按 (drawerTab, 是否已连接) 经 newTaskRoute 分流 + 关抽屉；
 * - 模型筛选 onToggleGroup / tab 切换 onPickTab；
 * - 连接、通知、设置、账号入口：关抽屉 + 导航到对应页面。
 */
@Composable
fun ColumnScope.AppRootDrawerSheet(
    homeVm: HomeViewModel,
    uiScope: CoroutineScope,
    drawerState: DrawerState,
    homeState: State<HomeUiState>,
    nav: NavHostController,
    accountState: State<AccountUiState>,
) {
    // Reading homeState.value here subscribes the sheet to home state, so every change recomposes
    // it and passes a fresh snapshot to NavDrawer.
    val state = homeState.value
    // 侧栏账号区：已登录显示 email，未登录显示"未登录"。
    val accountEmail = accountState.value.let {
        if (it.loggedIn) it.email else stringResource(R.string.acct_not_logged_in)
    }
    // 计划等级由 drawerPlan(loggedIn, subscription) 折叠，再取显示标签。
    val plan = drawerPlan(accountState.value.loggedIn, accountState.value.subscription)
    // Both values are recomputed on every recomposition from the current account state.
    val planLabel = drawerPlanLabel(plan)
    // 确认信道徽标。
    val pendingConfirms = state.pendingConfirmations
    // 抽屉行的回调按其依赖 remember，保持闭包身份稳定。
    val onSelect: (String) -> Unit = remember(homeVm, uiScope, drawerState) {
        { id: String ->
            homeVm.select(id); uiScope.launch { drawerState.close() }
        }
    }
    val onSelectLocal: (String) -> Unit = remember(homeVm, uiScope, drawerState) {
        { sid: String ->
            homeVm.selectLocalSession(sid); uiScope.launch { drawerState.close() }
        }
    }
    // Rename and delete leave the drawer open, so the user stays in the session list.
    val onRename = remember(homeVm) { { sid: String, title: String -> homeVm.renameLocalSession(sid, title) } }
    val onDelete = remember(homeVm) { { sid: String -> homeVm.deleteLocalSession(sid) } }
    // The keys hold the State object rather than its value, so the lambda survives state changes
    // while still seeing the latest tab and connection.
    val onNewTask: () -> Unit = remember(homeState, uiScope, drawerState, homeVm, nav) {
        {
            // 点击时读取当前 drawerTab 与连接态，按真值表分流。
            val nt =
                    newTaskRoute(
                            tab = homeState.value.drawerTab,
                            connected = homeState.value.connection is ConnectionState.Connected,
                    )
            // The close is launched before branching, so every route closes the drawer, including
            // a new local chat.
            uiScope.launch { drawerState.close() }
            when (nt) {
                NewTaskRoute.LOCAL_CHAT -> homeVm.newLocalSession()
                NewTaskRoute.REMOTE_TASK -> {
                    // 新建远程任务后回到 home，并替换栈中已有的 home。
                    homeVm.startNewTask()
                    // Popping up to home inclusively and then pushing home removes the old home
                    // entry and anything above it, so Back does not return to the previous home.
                    nav.navigate("home") { popUpTo("home") { inclusive = true }; launchSingleTop = true }
                }
                // 需要先连接时引导去连接页。
                NewTaskRoute.GO_CONNECT ->
                    nav.navigate("connect") { launchSingleTop = true }
            }
        }
    }
    val onToggleGroup = remember(homeVm) { { key: String -> homeVm.toggleGroup(key) } }
    val onPickTab =
            remember(homeVm) {
                {
                    t: DrawerTab ->
                    homeVm.pickDrawerTab(t)
                }
            }
    // 抽屉内"连接"项：关抽屉并进入连接页。
    val onConnect = remember(uiScope, drawerState, nav) {
        {
            // Navigation does not wait for the drawer to finish closing.
            uiScope.launch { drawerState.close() }; nav.navigate("connect") { launchSingleTop = true }
        }
    }
    // 账号项按登录态分流：未登录 → 登录页，已登录 → 账号页。
    val onAccount = remember(uiScope, drawerState, nav, accountState) {
        {
            uiScope.launch { drawerState.close() }
            // Read at click time, so a login change is honoured even though the lambda is only
            // rebuilt when accountState itself is replaced.
            val loggedIn = accountState.value.loggedIn
            nav.navigate(if (loggedIn) "account" else "login") { launchSingleTop = true }
        }
    }
    // 通知入口：关抽屉 + navigate(notifications)。
    val onNotifications = remember(uiScope, drawerState, nav) {
        {
            uiScope.launch { drawerState.close() }
            nav.navigate("notifications") { launchSingleTop = true }
        }
    }
    // 设置入口：关抽屉 + navigate(settings)。
    val onSettings = remember(uiScope, drawerState, nav) {
        {
            uiScope.launch { drawerState.close() }
            nav.navigate("settings") { launchSingleTop = true }
        }
    }
    // The home snapshot and email are passed by position. Every other argument is passed by name.
    NavDrawer(
            state,
            accountEmail,
            plan = planLabel,
            badgeCount = pendingConfirms,
            onOpenSession = onSelect,
            onSelectLocal = onSelectLocal,
            onRenameLocal = onRename,
            onDeleteLocal = onDelete,
            onNewTask = onNewTask,
            onToggleGroup = onToggleGroup,
            onPickTab = onPickTab,
            onGoConnect = onConnect,
            onGoAccount = onAccount,
            onGoNotifications = onNotifications,
            onGoSettings = onSettings,
    )
}
