/*
 * Runs the app-update flow. checkOnce asks the checker for the latest release and publishes it as
 * the current notice, unless shouldPrompt rejects it against the installed version and the stored
 * postpone record. startDownload fetches the package in the given scope, feeds throttled progress
 * into the one UpdateUiState flow, and keeps the finished file in apkFile. install and
 * resumeInstallIfGranted pass that file to the system installer, first opening the unknown-sources
 * settings page when installStepOf asks for permission. Order matters: startDownload needs a
 * notice, and launchInstaller needs both apkFile and a notice.
 */
package dev.beldevio.mobile.data.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import dev.beldevio.mobile.BuildConfig
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.R
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.domain.repo.UpdateStore
import dev.beldevio.mobile.feature.notify.Notifier
import dev.beldevio.mobile.feature.update.InstallStep
import dev.beldevio.mobile.feature.update.UpdateNotice
import dev.beldevio.mobile.feature.update.UpdatePhase
import dev.beldevio.mobile.feature.update.UpdateUiState
import dev.beldevio.mobile.feature.update.installStepOf
import dev.beldevio.mobile.feature.update.normalizeVersionTag
import dev.beldevio.mobile.feature.update.shouldPrompt
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 更新检查 + 后台下载 + 安装的状态机。
 *
 * ## 状态流转
 * ```
 * checkOnce ─► Idle(notice)
 *                │ startDownload → Downloading
 *                │ dismiss → Idle + POSTPONE(today,version)
 * Downloading ─► Ready ─► install() ─► 系统安装页
 *        └失败 ─► Failed（可重试）      install → AskPermission → NeedPermission → resume 后安装
 * ```
 */
class UpdateGate(
    private val context: Context,
    private val checker: UpdateChecker,
    private val store: UpdateStore,
    private val downloader: UpdateDownloader,
    private val scope: CoroutineScope,
) {

    /**
     * The single UI state; every change goes through update so concurrent writers from the
     * download coroutine and UI calls do not lose fields.
     */
    private val _state = MutableStateFlow(UpdateUiState())
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()

    /**
     * Holds the most recently launched download, so duplicate starts can be rejected and
     * cancelDownload has something to cancel.
     */
    private var downloadJob: Job? = null

    /** 已下载完成的文件，安装 Intent 要用它生成 Uri。 */
    private var apkFile: File? = null

    // ---------- 检查 ----------

    /**
     * 检查一次最新版本。返回的 [UpdateNotice] 非 null 当且仅当"应当弹横幅"。
     */
    suspend fun checkOnce(today: String): UpdateNotice? {
        // A null result leaves the state untouched and shows no banner.
        val notice = checker.latest() ?: return null
        val (postponeDate, postponedVersion) = store.last()
        // The postpone date and version from the store, plus today's date, let shouldPrompt
        // suppress a notice the user already dismissed or installed today.
        if (!shouldPrompt(notice.tag, BuildConfig.VERSION_NAME, postponeDate, postponedVersion, today)) {
            return null
        }
        // 状态回到 Idle 并带上 notice
        _state.update {
            // hidden and error are reset so a banner collapsed or failed in an earlier round shows
            // fresh.
            it.copy(notice = notice, phase = UpdatePhase.Idle, hidden = false, error = null)
        }
        return notice
    }

    // ---------- 下载 ----------

    fun startDownload() {
        val notice = _state.value.notice ?: return
        // A second tap while running is ignored; a finished or cancelled job allows a restart.
        if (downloadJob?.isActive == true) return   // 防重点
        // Cleared so launchInstaller cannot pick up an older file while a new download runs.
        apkFile = null
        _state.update {
            it.copy(phase = UpdatePhase.Downloading, done = 0L, total = 0L, hidden = false, error = null)
        }
        downloadJob = scope.launch {
            val dest = File(context.getExternalFilesDir(null), "update")
                .resolve("BeldeVio-${normalizeVersionTag(notice.tag)}.apk")
            // 进度回调节流到 200ms 再刷 UI
            var lastEmit = 0L
            val result = try {
                downloader.download(notice.url, dest) { received, total ->
                    val now = System.currentTimeMillis()
                    // lastEmit starts at 0, so the first callback always emits; after an emit at
                    // t, a callback at t+150 is skipped and one at t+210 emits. The Ok branch
                    // below sets the final byte counts anyway.
                    if (now - lastEmit >= 200) {
                        lastEmit = now
                        _state.update { s -> s.copy(done = received, total = total) }
                    }
                }
            } catch (e: CancellationException) {
                // 下载被取消：回到 Idle
                _state.update { it.copy(phase = UpdatePhase.Idle, done = 0L, total = 0L) }
                // Leaves the coroutine before the result handling, so apkFile stays null.
                return@launch
            }
            when (result) {
                is DownloadResult.Ok -> {
                    apkFile = result.file
                    // Read before the update, which sets hidden back to false; if the user
                    // collapsed the banner during the download, a system notification is posted
                    // instead.
                    val wasHidden = _state.value.hidden
                    _state.update {
                        it.copy(
                            phase = UpdatePhase.Ready,
                            done = result.file.length(),
                            total = result.file.length(),
                            hidden = false,
                        )
                    }
                    if (wasHidden) postReadyNotification(notice)
                }
                is DownloadResult.Failed -> _state.update {
                    // The notice is kept, so startDownload can retry from Failed.
                    it.copy(phase = UpdatePhase.Failed, error = result.reason)
                }
            }
        }
    }

    /**
     * 取消进行中的下载；取消后状态回到 Idle。
     */
    fun cancelDownload() {
        // The job's own catch resets the phase to Idle; with no job this does nothing.
        downloadJob?.cancel()
    }

    // ---------- UI 动作 ----------

    /**
     * 重新显示横幅（hidden = false），其余状态不变。
     */
    fun showBanner() {
        _state.update { it.copy(hidden = false) }
    }

    /**
     * 关闭横幅，按状态区分：
     * - Idle/Failed：清掉 notice 并写 POSTPONE(today,version)，本日不再提示。
     * - 其他状态（下载中、Ready 等）：只收起横幅，状态保留。
     */
    fun dismiss(today: String) {
        val cur = _state.value
        when (cur.phase) {
            UpdatePhase.Idle, UpdatePhase.Failed -> {
                val notice = cur.notice
                // The notice was captured first because the record below needs its tag.
                _state.update { it.copy(phase = UpdatePhase.Idle, notice = null, error = null) }
                if (notice != null) {
                    // Written asynchronously in scope; the state is already cleared by then.
                    scope.launch { store.record(today, normalizeVersionTag(notice.tag)) }
                }
            }
            else -> _state.update { it.copy(hidden = true) }
        }
    }

    /** 安装：按系统版本 + 权限分派 */
    fun install(today: String) {
        val canInstall = context.packageManager.canRequestPackageInstalls()
        // installStepOf picks the step from the SDK level and whether installs from this app are
        // allowed.
        val decision = installStepOf(Build.VERSION.SDK_INT, canInstall)
        when (decision) {
            InstallStep.AskPermission -> askInstallPermission()
            InstallStep.Install -> launchInstaller(today)
        }
    }

    /** 若处于 NeedPermission 且权限已开启 → 起安装 */
    fun resumeInstallIfGranted(today: String) {
        // Only continues an install that askInstallPermission parked in NeedPermission.
        if (_state.value.phase != UpdatePhase.NeedPermission) return
        if (context.packageManager.canRequestPackageInstalls()) {
            launchInstaller(today)
        }
        // 仍未开启：保持 NeedPermission
    }

    private fun askInstallPermission() {
        // The phase is set before opening settings, so resumeInstallIfGranted sees NeedPermission
        // even if the page fails to open.
        _state.update { it.copy(phase = UpdatePhase.NeedPermission) }
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Throwable) {
            // 设置页打不开时只记日志
            FrameLog.note("打不开「安装未知应用」设置页：${e.javaClass.simpleName}")
        }
    }

    private fun launchInstaller(today: String) {
        // If either apkFile or the notice is missing, this returns silently and the state is
        // unchanged.
        val src = apkFile ?: return
        val notice = _state.value.notice ?: return
        try {
            // FileProvider throws for a file outside the provider's configured paths; that lands
            // in the catch below.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.updatefiles", src,
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content Uri; NEW_TASK is needed when
                // context is not an Activity.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // The state is cleared only after startActivity returns without throwing.
            _state.update { it.copy(phase = UpdatePhase.Idle, notice = null, error = null) }
            // 系统装包页起来即视为已提示：今日不再弹
            scope.launch { store.record(today, normalizeVersionTag(notice.tag)) }
        } catch (e: Throwable) {
            _state.update {
                // The notice and apkFile are kept, so install can be retried.
                it.copy(phase = UpdatePhase.Failed, error = "打不开系统安装页，可以重试")
            }
        }
    }

    /** 下载完成时的系统通知，点击回到 MainActivity */
    private fun postReadyNotification(notice: UpdateNotice) {
        // If notifications are not allowed, nothing is posted and the user sees Ready only when
        // the banner is shown again.
        if (!Notifier.allowed(context)) return
        Notifier.ensureChannels(context)
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            // From Android 12 a PendingIntent must declare mutability; older versions get no extra
            // flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_IMMUTABLE else 0
        val pi = PendingIntent.getActivity(context, 3_000_001, intent, flags)
        try {
            val notif = NotificationCompat.Builder(context, "rd_update")
                .setSmallIcon(R.drawable.ic_stat_rabbit)
                .setContentTitle("新版本 ${notice.tag} 已下载完成")
                .setContentText("点一下回到 App 安装更新")
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build()
            // A fixed ID means a later ready notice replaces the earlier one instead of stacking.
            NotificationManagerCompat.from(context).notify(UPDATE_NOTE_ID, notif)
        } catch (e: Throwable) {
            FrameLog.note("发更新完成通知失败：${e.javaClass.simpleName}")
        }
    }

    private companion object {
        const val UPDATE_NOTE_ID = 3_000_001
    }
}
