/*
 * Acts as a system notification listener that receives each posted notification. It parses each
 * one through Notes, stores it, then passes it to Rules as a NotePosted event. The connect and
 * disconnect callbacks keep a static reference to the running service and report the state to
 * Notes. On disconnect, it also asks the system to rebind. Parsing, storing and forwarding are
 * each guarded, so a failure is only logged or drops that notification.
 */
package dev.beldevio.mobile.feature.notify

import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import dev.beldevio.mobile.agent.AutoEvent
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.feature.automations.Rules

/**
 * 通知监听：有新通知就解析出来（包名 / 名 / 标题 / 正文）记进 [Notes]，再作为事件递给自动规则。
 */
class NoteTaker : NotificationListenerService() {

    override fun onListenerConnected() {
        instance = this
        Notes.onConnected()
    }

    override fun onListenerDisconnected() {
        // Clears the reference only if it still points at this service, so a newer connected
        // instance is not wiped.
        if (instance === this) instance = null
        Notes.onDisconnected()
        askRebind()
    }

    /**
     * 监听断开后向系统要一次“请重新绑定通知监听”（Android 11+）。
     *
     * 只在通知使用权还开着时才请求；整段容错，失败只记日志。
     */
    private fun askRebind() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val ctx = applicationContext
        if (!Notes.accessEnabled(ctx)) return
        runCatching {
            requestRebind(ComponentName(ctx, NoteTaker::class.java))
        }.onFailure { FrameLog.note("请系统重绑监听没应：${it.javaClass.simpleName}") }
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        sbn ?: return
        // 解析可能在畸形通知上抛——整段吞下，不让监听进程死掉。
        val n = runCatching { Notes.parse(sbn, applicationContext) }
            .getOrElse { _: Throwable -> null } ?: return
        if (n.pkg == packageName) return               // 自己这条别记
        // 发出时间缺失（<= 0）的不记。
        if (n.postedAt <= 0L) return

        // 落本子；没写进去时记一句日志。
        if (!Notes.remember(applicationContext, n))
            FrameLog.note("通知没落上账（${n.pkg}）：这一条划掉之后就查不回来了")
        // 把通知事件递给自动规则；出错只记日志。
        runCatching {
            // The event is forwarded even when storing failed, so rules still see notifications
            // that were not recorded.
            Rules.onEvent(applicationContext, AutoEvent.NotePosted(n.pkg, n.app, n.title, n.text, n.ongoing))
        }.onFailure { FrameLog.note("通知事件没递到规则那一头：${it.javaClass.simpleName}") }
    }

    companion object {
        /** 服务在跑时拿得到它；没连上时为 null。 */
        @Volatile
        private var instance: NoteTaker? = null
        fun getInstance(): NoteTaker? = instance
    }
}
