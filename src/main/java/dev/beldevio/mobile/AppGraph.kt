package dev.beldevio.mobile

import android.content.Context
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.VaultBroker
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.data.agent.HttpLlmClient
import dev.beldevio.mobile.data.agent.LocalAssistantImpl
import dev.beldevio.mobile.data.cloud.CloudAccount
import dev.beldevio.mobile.data.cloud.CloudAuthClient
import dev.beldevio.mobile.data.cloud.CLOUD_BASE
import dev.beldevio.mobile.data.gateway.DesktopGateway
import dev.beldevio.mobile.data.store.CloudSessionStoreImpl
import dev.beldevio.mobile.data.store.CustomModelStoreImpl
import dev.beldevio.mobile.data.store.IdentityStoreImpl
import dev.beldevio.mobile.data.store.KeepAliveStoreImpl
import dev.beldevio.mobile.data.store.LocalMemoryStoreImpl
import dev.beldevio.mobile.data.store.LocalSessionStoreImpl
import dev.beldevio.mobile.data.store.SnapshotStoreImpl
import dev.beldevio.mobile.data.store.ThemeStoreImpl
import dev.beldevio.mobile.data.store.TrustedDesktopStoreImpl
import dev.beldevio.mobile.data.store.UpdateStoreImpl
import dev.beldevio.mobile.data.update.UpdateChecker
import dev.beldevio.mobile.data.update.UpdateDownloader
import dev.beldevio.mobile.data.update.UpdateGate
import dev.beldevio.mobile.domain.repo.CustomModelStore
import dev.beldevio.mobile.domain.repo.IdentityStore
import dev.beldevio.mobile.domain.repo.KeepAliveStore
import dev.beldevio.mobile.domain.repo.LocalAssistant
import dev.beldevio.mobile.domain.repo.LocalMemoryStore
import dev.beldevio.mobile.domain.repo.LocalSessionStore
import dev.beldevio.mobile.domain.repo.ModelCatalog
import dev.beldevio.mobile.domain.repo.ModelProbe
import dev.beldevio.mobile.domain.repo.RunnerGateway
import dev.beldevio.mobile.domain.repo.SnapshotStore
import dev.beldevio.mobile.domain.repo.ThemeStore
import dev.beldevio.mobile.domain.repo.TrustedDesktopStore
import dev.beldevio.mobile.feature.update.UPDATE_API

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Holds the app-wide dependencies in one object. The constructor is private, so `create` is the
 * only way to build one, and every store, broker and gateway in it shares the single `appScope`.
 */
class AppGraph private constructor(
    val appScope: CoroutineScope,
    val gateway: RunnerGateway,
    val snapshots: SnapshotStore,
    val identities: IdentityStore,
    val trusted: TrustedDesktopStore,
    val keepAlive: KeepAliveStore,
    val theme: ThemeStore,
    val models: CustomModelStore,
    val localAccount: LocalSessionStore,
    val memories: LocalMemoryStore,
    val probe: ModelProbe,
    val catalog: ModelCatalog,
    val assistant: LocalAssistant,
    val cloud: CloudAccount,
    val permissions: PermissionBroker,
    val vault: VaultBroker,
    val updates: UpdateGate,
    /** 演示模式开关。 */
    val demoMode: Boolean,
    /** 调试开关（rd-debug.json）。 */
    val debug: RdDebugConfig
) {
    companion object {
        /**
         * File name looked up inside the app's external files directory, not a path of its own.
         */
        const val DEBUG_FILE = "rd-debug.json"

        fun debugFile(context: Context): File =
            File(context.getExternalFilesDir(null), DEBUG_FILE)

        /**
         * Builds the whole graph in dependency order. `appScope` comes first because the snapshot
         * store, update gate and gateway take it. The model store, memory store, LLM client and
         * both brokers must exist before the assistant that is built from them.
         */
        fun create(context: Context): AppGraph {
            // `SupervisorJob` keeps a failing child coroutine from cancelling its siblings.
            // `Dispatchers.Default` puts that background work off the main thread unless a caller
            // switches dispatcher.
            val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            val snapshots = SnapshotStoreImpl(context, appScope)
            val identities = IdentityStoreImpl(context)
            val trusted = TrustedDesktopStoreImpl(context)
            val keepAlive = KeepAliveStoreImpl(context)
            val theme = ThemeStoreImpl(context)
            // One client instance does three jobs. It is the LLM backend for the assistant and is
            // also passed as both `probe` and `catalog` below.
            val llm = HttpLlmClient()
            // 默认本地助手
            val models = CustomModelStoreImpl(context)
            // The local assistant's session store is keyed by these two fixed strings as given.
            val localAccount = LocalSessionStoreImpl(context, "__local_assistant__", "BeldeVio")
            val memories = LocalMemoryStoreImpl(context)
            val permissions = PermissionBroker()
            val vault = VaultBroker()
            val assistant = LocalAssistantImpl(context, models, memories, llm, permissions, vault)
            // 调试开关：读外部 rd-debug.json。
            val debug = RdDebugConfig.load(debugFile(context))
            // Cloud sign-in pairs an auth client with its own session store, separate from the
            // local session store.
            val cloud = CloudAccount(CloudAuthClient(base = debug.cloudBase ?: CLOUD_BASE), CloudSessionStoreImpl(context))
            // 应用更新：随 AppGraph 的协程作用域运行。
            val updates = UpdateGate(context, UpdateChecker(debug.updateApi ?: UPDATE_API), UpdateStoreImpl(context), UpdateDownloader(), appScope)
            // 前端帧日志：关闭。
            FrameLog.enabled = false
            // Computes `debugFile` again only to report whether the config above was read from a
            // file or left to defaults.
            FrameLog.note("启动 demo=false 调试文件=${if (debugFile(context).exists()) "已读到" else "不存在（走缺省）"} frameLog=${FrameLog.enabled}")
            // Built last and given the same identity and trusted-desktop stores that the graph
            // exposes, so both views of that state agree.
            val gateway = DesktopGateway(appScope, identities = identities, trustedStore = trusted)
            // Arguments are positional and must follow the constructor's parameter order; `llm`
            // appears twice for `probe` and `catalog`. `demoMode` is always false here.
            return AppGraph(
                appScope, gateway, snapshots, identities, trusted, keepAlive, theme,
                models, localAccount, memories, llm, llm, assistant, cloud,
                permissions, vault, updates, false, debug,
            )
        }
    }
}
