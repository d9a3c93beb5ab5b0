/*
 * Receives the alarms Reminders arms. A main shot settles the book through Reminders.onFired and
 * posts the reminder with a snooze button; an advance shot only posts the early notice. The snooze
 * button comes back here and pushes the reminder SNOOZE_MINUTES later through Reminders.snooze.
 */
package dev.beldevio.mobile.feature.notify

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import dev.beldevio.mobile.agent.SNOOZE_MINUTES
import dev.beldevio.mobile.core.FrameLog

/**
 * 提醒闹钟的接收端：到点发通知（带「稍后提醒」），点「稍后」就按原号往后推几分钟重定。
 */
class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        val id = intent.getIntExtra(EXTRA_ID, -1)
        if (id <= 0) {
            FrameLog.note("提醒广播里没带号，跳过")
            return
        }
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        when (intent.action) {
            ACTION -> fired(app, id, title, intent)
            ACTION_SNOOZE -> snoozed(app, id, title)
            else -> FrameLog.note("提醒广播收到一条认不出的 action：${intent.action}，跳过")
        }
    }

    private fun fired(app: Context, id: Int, title: String, intent: Intent) {
        val advance = intent.getBooleanExtra(EXTRA_ADVANCE, false)
        val at = intent.getStringExtra(EXTRA_AT).orEmpty()
        // 先把账对上：准点那一发删掉这一行，提前那一发不动账。
        Reminders.onFired(app, id, advance)
        Notifier.ensureChannels(app)
        val what = title.ifBlank { "没写事情" }
        // Both shots use the main id, so the main notice replaces the early one in place.
        if (advance) {
            Notifier.postReminder(app, id, "提前提醒：$what", "$at 先提一下，到点还会再响一次。")
        } else {
            Notifier.postReminder(app, id, what, "$at 到点了。", snoozeIntent(app, id, title))
        }
    }

    private fun snoozed(app: Context, id: Int, title: String) {
        Notifier.cancel(app, id)
        if (Reminders.snooze(app, id, title, SNOOZE_MINUTES) == null) {
            FrameLog.note("提醒「$title」稍后没定上（号 $id）")
        }
    }

    /** 「稍后提醒」按钮：回到本接收端，data 与到点那一枚不同，免得两个 PendingIntent 相认。 */
    private fun snoozeIntent(app: Context, id: Int, title: String): PendingIntent {
        val intent = Intent(app, ReminderReceiver::class.java).apply {
            action = ACTION_SNOOZE
            data = Uri.parse("rbreminder://$id-snooze")
            putExtra(EXTRA_ID, id)
            putExtra(EXTRA_TITLE, title)
        }
        return PendingIntent.getBroadcast(
            app, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        const val ACTION = "dev.beldevio.mobile.action.REMINDER"
        const val ACTION_SNOOZE = "dev.beldevio.mobile.action.REMINDER_SNOOZE"
        const val EXTRA_ID = "reminder_id"
        const val EXTRA_ADVANCE = "reminder_advance"
        const val EXTRA_TITLE = "reminder_title"
        const val EXTRA_AT = "reminder_at"
    }
}
