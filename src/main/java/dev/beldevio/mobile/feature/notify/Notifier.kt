/*
 * The one place the app posts its own notifications: the keep-alive link line, desktop approvals
 * and finished rounds (from BackgroundNotify), local rules, reminders and the update-ready note.
 * ensureChannels creates every channel once; the posting calls never throw, a refused post only
 * leaves a log line. permissionGiven reads the runtime permission, allowed also honours the
 * user's app-level switch.
 */
package dev.beldevio.mobile.feature.notify

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import dev.beldevio.mobile.R
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.domain.state.BackgroundNotify

/**
 * 系统通知的统一出口。渠道 id 是系统里持久化的键，定死别改。
 */
object Notifier {

    /** 常驻的链路状态（前台服务那一条）。 */
    const val CHANNEL_LINK = "rd_link"

    /** 电脑那头等你批准。 */
    const val CHANNEL_APPROVAL = "rd_approval"

    /** 电脑那头一轮跑完。 */
    const val CHANNEL_FINISHED = "rd_finished"

    /** 本地自动规则。 */
    const val CHANNEL_RULE = "rd_rule"

    /** 定时提醒。 */
    const val CHANNEL_REMINDER = "rd_reminder"

    /** 新版本下载完成（UpdateGate 直接用这个 id）。 */
    const val CHANNEL_UPDATE = "rd_update"

    /** 批准 / 跑完两类通知共用的编号；各条以 key 作 tag 区分，撤的时候按同一对 (tag, id)。 */
    private const val NOTE_ID = 45_988

    /** 链路通知里「关闭后台消息」发给前台服务的动作（与 RemoteKeepAliveService 同一个字串）。 */
    private const val ACTION_STOP_KEEP_ALIVE = "dev.beldevio.mobile.action.STOP_KEEP_ALIVE"

    /** 把渠道都建好；重复调用无害（同 id 的渠道系统只更新名字）。 */
    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        val channels = listOf(
            NotificationChannel(CHANNEL_LINK, "后台连接", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel(CHANNEL_APPROVAL, "等你批准", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_FINISHED, "任务跑完", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_RULE, "自动规则", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(CHANNEL_REMINDER, "定时提醒", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel(CHANNEL_UPDATE, "版本更新", NotificationManager.IMPORTANCE_DEFAULT),
        )
        runCatching { nm.createNotificationChannels(channels) }
            .onFailure { FrameLog.note("建通知渠道失败：${it.javaClass.simpleName}") }
    }

    /** Android 13+ 的运行时通知权限给了没有；13 以下没有这项权限，算给了。 */
    fun permissionGiven(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** 此刻发出去的通知用户看得见：权限给了，且系统设置里本 App 的通知没被关。 */
    fun allowed(context: Context): Boolean =
        permissionGiven(context) && NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** 发一条 [BackgroundNotify] 算出来的批准 / 跑完通知，以 note.key 作 tag。 */
    fun post(context: Context, note: BackgroundNotify.Note) {
        val channel = when (note.channel) {
            BackgroundNotify.Channel.APPROVAL -> CHANNEL_APPROVAL
            BackgroundNotify.Channel.FINISHED -> CHANNEL_FINISHED
        }
        val n = builder(context, channel, note.title, note.text)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, NOTE_ID))
            .build()
        notify(context, note.key, NOTE_ID, n)
    }

    /** 撤掉以 [key] 发出的那一条（批准卡已处理）。 */
    fun cancel(context: Context, key: String) {
        runCatching { NotificationManagerCompat.from(context).cancel(key, NOTE_ID) }
    }

    /** 自动规则的通知；同一条规则总用同一个 [alarmId]，后来的替换先前的。 */
    fun postRule(context: Context, alarmId: Int, title: String, body: String) {
        val n = builder(context, CHANNEL_RULE, title, body)
            .setAutoCancel(true)
            .setContentIntent(openApp(context, alarmId))
            .build()
        notify(context, null, alarmId, n)
    }

    /** 提醒的通知；[snooze] 给了就挂一个「稍后」按钮。 */
    fun postReminder(context: Context, id: Int, title: String, body: String, snooze: PendingIntent? = null) {
        val b = builder(context, CHANNEL_REMINDER, title, body)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(openApp(context, id))
        if (snooze != null) b.addAction(0, "稍后提醒", snooze)
        notify(context, null, id, b.build())
    }

    /** 撤掉编号 [id] 的那一条（规则 / 提醒）。 */
    fun cancel(context: Context, id: Int) {
        runCatching { NotificationManagerCompat.from(context).cancel(id) }
    }

    /** 前台服务的常驻通知：链路状态一行，点开回 App，另带「关闭后台消息」。 */
    fun linkNotification(context: Context, text: String): Notification {
        val stop = Intent(ACTION_STOP_KEEP_ALIVE).setComponent(
            ComponentName(context, "dev.beldevio.mobile.feature.notify.RemoteKeepAliveService"),
        )
        val stopPi = PendingIntent.getService(
            context, 0, stop, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        return builder(context, CHANNEL_LINK, "后台待命中", text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openApp(context, 0))
            .addAction(0, "关闭后台消息", stopPi)
            .build()
    }

    private fun builder(context: Context, channel: String, title: String, text: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_stat_rabbit)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))

    /** 点通知回到 App 的入口页；拿不到启动入口就不挂点击。 */
    private fun openApp(context: Context, requestCode: Int): PendingIntent? {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        return PendingIntent.getActivity(
            context, requestCode, launch, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun notify(context: Context, tag: String?, id: Int, n: Notification) {
        // 权限没给时系统会拒（新系统抛 SecurityException），只记一行，不往上抛。
        if (!permissionGiven(context)) {
            FrameLog.note("通知权限没开，这一条没发出去")
            return
        }
        try {
            NotificationManagerCompat.from(context).notify(tag, id, n)
        } catch (e: Throwable) {
            FrameLog.note("发通知失败：${e.javaClass.simpleName}")
        }
    }
}
