/*
 * Runs as a broadcast receiver after boot. It first makes sure notification channels exist. It
 * then asks Reminders and Rules to re-arm their scheduled items and logs the counts each one
 * returns.
 */
package dev.beldevio.mobile.feature.notify

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.feature.automations.Rules

/**
 * 开机补定：按点提醒重定、记下错过的；到点自动规则重定回去。
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext

        // Channels are set up before recovery, so the reminders handled next find them already in
        // place.
        Notifier.ensureChannels(app)

        // ① 定时提醒：重定 + 记错过
        val reminders = Reminders.recoverAfterBoot(app)
        FrameLog.note("开机补定提醒：重定 ${reminders.reArm.size} 条、错过 ${reminders.missed.size} 条（账上一共 ${reminders.total} 条）")

        // ② 到点自动规则：重定回去，返回重定的条数
        val autos = Rules.recoverAfterBoot(app)
        if (autos > 0) FrameLog.note("开机补定自动规则：$autos 条到点那一种重定回去")
    }
}
