/*
 * Builds the settings page state by reading permissions, grants, identity and power status from
 * the system and from AppGraph stores, and exposes it as one StateFlow. The keep-alive and theme
 * toggles are mirrored from their stores through long-lived collectors. The system-derived fields
 * are re-read by refresh, which runs at construction and again whenever the gateway reports
 * Connected or KeyMismatch. The open* methods launch system settings screens from the application
 * context and log any failure instead of throwing.
 */
package dev.beldevio.mobile.state

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.data.agent.openSpecialPage
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.ThemeMode
import dev.beldevio.mobile.feature.access.Screens
import dev.beldevio.mobile.feature.notify.KeepAlive
import dev.beldevio.mobile.feature.notify.Notes
import dev.beldevio.mobile.feature.notify.Notifier
import dev.beldevio.mobile.feature.vault.Vault
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * “设置”这一页的状态。
 *
 * 能从系统那里查到的，才叫状态；各开关的真相始终活在它们的源头。
 * 它只读只写 [AppGraph]，上下文一律用 `getApplication()`，从不借住活动上下文。
 */
class SettingsViewModel(app: Application, private val graph: AppGraph) :
    AndroidViewModel(app) {

    /**
     * Many writers replace this value with copy of the current one, each changing only its own
     * fields, so no writer undoes another's fields.
     */
    private val _state = MutableStateFlow(SettingsUiState())
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        // These collectors run for the whole ViewModel scope, so changes made to the stores
        // outside this page still reach the toggles.
        viewModelScope.launch { graph.keepAlive.enabled().collect { v -> _state.value = _state.value.copy(keepAlive = v) } }
        viewModelScope.launch { graph.theme.mode().collect { m -> _state.value = _state.value.copy(theme = m) } }
        // 连接变成 Connected 或 KeyMismatch 时，身份等状态可能已变，重读一遍。
        viewModelScope.launch {
            graph.gateway.connection.collect { conn ->
                if (conn is ConnectionState.Connected || conn is ConnectionState.KeyMismatch) {
                    refresh()
                }
            }
        }
        // Runs once at startup so the page is filled before any connection event arrives.
        refresh()
    }

    /**
     * 从系统重新读一遍；权限这类东西可能在系统设置页里被改掉，所以要能随时重读。
     */
    fun refresh() {
        val ctx: Context = getApplication()

        _state.value = _state.value.copy(notifyPermission = Notifier.permissionGiven(ctx))
        _state.value =
            _state.value.copy(
                noteAccess = Notes.accessEnabled(ctx),
                noteLive = Notes.isConnected(),
            )

        // 读授权出错时，这两项保持原样。
        runCatching {
            // A null grant yields a null label, and isLive is still asked with that null.
            val grant = Vault.current(ctx)
            _state.value = _state.value.copy(vaultLabel = grant?.label, vaultLive = Vault.isLive(ctx, grant))
        }
        // The identity check is launched, so pairedOnce may update after refresh has already
        // returned.
        viewModelScope.launch {
            // 只要「有没有身份」，不要那张纸；读失败按没有算。
            val paired = runCatching { graph.identities.load() }.getOrNull()
            _state.value = _state.value.copy(pairedOnce = paired != null)
        }

        // If the power service is missing or throws, this reports exempt (see isBatteryExempt).
        _state.value = _state.value.copy(batteryExempt = isBatteryExempt(ctx))
        _state.value = _state.value.copy(screenEye = Screens.eye(ctx))
    }

    fun pickKeepAlive(on: Boolean) {
        viewModelScope.launch {
            // The order matters: persist the choice, then align the keep-alive work, then show it;
            // the collector in init may also write the same value.
            graph.keepAlive.setEnabled(on)
            KeepAlive.align(getApplication(), graph, on)
            _state.value = _state.value.copy(keepAlive = on)
        }
    }

    fun pickTheme(mode: ThemeMode) {
        viewModelScope.launch {
            graph.theme.setMode(mode)
            _state.value = _state.value.copy(theme = mode)
        }
    }

    /**
     * 拉起本 App 的通知设置页；拉不起来时不闪退，而是记一笔（同 [reportNoSystemPage]）。
     */
    fun openNotificationSettings() {
        val ctx: Context = getApplication()
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the application
        // context, not from an activity.
        val intent =
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any exception from startActivity, such as having no matching screen, is caught and
        // logged rather than crashing.
        runCatching { ctx.startActivity(intent) }.exceptionOrNull()?.let(::reportNoSystemPage)
    }

    /** 跳到“通知使用权”；没有这一页就如实记一笔。 */
    fun openNoteAccessSettings() {
        val result = Notes.openAccessSettings(getApplication())
        // Only the NotFound outcome is logged; every other result passes silently.
        if (result is Notes.Opened.NotFound) {
            FrameLog.note("这台机器的 ROM 里没有「通知使用权」那一页设置")
        }
    }

    /**
     * 拉起无障碍设置页——**只拉起来，不替你按下**。
     */
    fun openScreenAccessSettings() {
        val ctx: Context = getApplication()
        val entry =
            openSpecialPage(
                ctx,
                action = android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS,
                page = "无障碍（设置 › 无障碍 › 已下载的服务）",
                need = "看见屏幕上有什么",
            )
        // Only a Failed result is logged, together with its content text.
        if (entry is ToolResult.Failed) FrameLog.note("跳无障碍那一页没成：${entry.content}")
    }

    /**
     * 撤掉文档授权，并清空页上的授权显示。撤不干净就记一笔。
     */
    fun revokeVault() {
        val ctx: Context = getApplication()
        // A throwing revoke counts as false; the page clears the grant display either way.
        val detached = runCatching { Vault.revoke(ctx) }.getOrDefault(false)
        _state.value = _state.value.copy(vaultLabel = null, vaultLive = false)
        if (detached) return
        FrameLog.note("销授权：系统那只手已放，但这本账没抹干净（下次重读会显示成“打不开”）")
    }

    /** 拉起系统的省电优化设置页；拉不起来时记一笔。 */
    fun openBatterySettings() {
        val ctx: Context = getApplication()
        val intent =
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { ctx.startActivity(intent) }.exceptionOrNull()?.let(::reportNoSystemPage)
    }

    /**
     * Logs only the exception's simple class name and message, with no stack trace.
     */
    private fun reportNoSystemPage(e: Throwable) {
        FrameLog.note("跳系统设置页失败：${e.javaClass.simpleName} ${e.message}")
    }

    /** 有没有在省电白名单里。读不出来就按“有”报。 */
    private fun isBatteryExempt(ctx: Context): Boolean =
        runCatching {
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
            // A missing PowerManager yields true, the same as a thrown exception.
            pm?.isIgnoringBatteryOptimizations(ctx.packageName) ?: true
        }.getOrDefault(true)
}
