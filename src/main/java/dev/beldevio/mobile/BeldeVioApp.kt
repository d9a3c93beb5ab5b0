/*
 * Builds the single dependency graph for the process, but only after installing process-wide
 * hooks: crash logging that chains to the previous handler, and foreground tracking. Because both
 * come before AppGraph.create, a crash while building the graph still gets logged.
 */
package dev.beldevio.mobile

import android.app.Application
import android.util.Log
import dev.beldevio.mobile.core.AppForeground
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.feature.automations.PowerReceiver
import java.time.LocalDate
import kotlinx.coroutines.launch

/**
 * [AppGraph] 持有者。依赖图挂在 Application 级，进程内只创建一次。
 */
class BeldeVioApp : Application() {
    lateinit var graph: AppGraph
        private set

    override fun onCreate() {
        super.onCreate()
        // 进程级崩溃兜底：未捕获异常先记入 [FrameLog]，再交回
        // 原默认处理；没有原处理时直接结束进程。
        val prevHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val head = "崩溃（${t.name}）：${e.javaClass.name}: ${e.message}"
                // take(4000) caps the stack text at 4000 characters, so one crash note stays
                // bounded.
                val stack = Log.getStackTraceString(e).take(4000)
                FrameLog.note("$head\n$stack")
            }
            if (prevHandler != null) {
                prevHandler.uncaughtException(t, e)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
            }
        }
        // 进程级前后台状态跟踪
        AppForeground.register(this)
        graph = AppGraph.create(this)
        // 自动规则的充电触发：插拔电广播只递给代码里注册的接收器
        PowerReceiver.register(this)
        // 启动时查一次更新；该提示时首页横幅随 UpdateGate 的状态出现
        graph.appScope.launch { graph.updates.checkOnce(LocalDate.now().toString()) }
    }
}
