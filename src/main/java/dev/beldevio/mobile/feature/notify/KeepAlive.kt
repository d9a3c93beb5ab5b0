/*
 * Decides whether the background connection service should run, and starts or stops it to match.
 * sync launches align on the app scope without waiting for it. align can also be awaited directly,
 * passing a switch value the caller has already read.
 */
package dev.beldevio.mobile.feature.notify

import android.content.Context

import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.domain.model.PairedIdentity

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * 「后台保持与电脑的连接」：按现状把后台连接服务起落对齐。
 *
 * 整段容错；关着或没配电脑或演示档，都只会是收服务，绝不起。
 */
object KeepAlive {

    /** 在 appScope 里异步对齐一回。 */
    fun sync(context: Context, graph: AppGraph) {
        graph.appScope.launch { align(context, graph) }
    }

    /**
     * 对齐一回：开关一开 + [AppGraph.demoMode] 关 + 配过电脑 → 起前台服务；反之收服务。
     * [known] 已由调用方读到就直接用；传 null 时现读开关。
     * 容错：读开关炸了按“开着”处理；读配对炸了按“没配过”处理。
     */
    suspend fun align(context: Context, graph: AppGraph, known: Boolean? = null) {
        // A failed switch read counts as on, but pairing and demo mode can still block the start.
        val ok = known ?: runCatching { graph.keepAlive.enabled().first() }.getOrDefault(true)
        val paired: PairedIdentity? = runCatching { graph.identities.load() }.getOrNull()
        // Example: switch on, paired and demo off gives start. If any one fails, the service
        // stops, including when the pairing read fails and yields null.
        val want = ok && paired != null && !graph.demoMode
        if (want) RemoteKeepAliveService.start(context) else RemoteKeepAliveService.stop(context)
        FrameLog.note("后台保持连接 对齐：开关=$ok 配过电脑=${if (paired != null) "是" else "否"} 演示=${graph.demoMode} → ${if (want) "起服务" else "停服务"}")
    }
}
