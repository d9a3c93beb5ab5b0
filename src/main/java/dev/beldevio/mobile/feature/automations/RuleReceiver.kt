/*
 * Handles a rule alarm broadcast: it reads the rule id extra, looks the rule up, sends a ClockHit
 * event and re-arms, or disarms the leftover alarm when the rule is gone. ACTION and EXTRA_RULE_ID
 * name the action and extra this receiver reads.
 */
package dev.beldevio.mobile.feature.automations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import dev.beldevio.mobile.agent.AutoEvent
import dev.beldevio.mobile.core.FrameLog

/**
 * 规则闹钟广播接收器：按 rule_id 找规则，找到就把 AutoEvent.ClockHit 交给
 * Rules.onEvent 并重新布下一次闹钟；找不到就撤掉这一发的闹钟。
 */
class RuleReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // A missing extra yields -1, so any negative id counts as absent.
        val id = intent.getIntExtra(EXTRA_RULE_ID, -1)
        if (id < 0) {
            FrameLog.note("规则广播里没带号，跳过")
            return
        }

        val rule = Rules.find(app, id)
        if (rule == null) {
            // 规则已不在账上：撤掉它残留的闹钟
            FrameLog.note("规则到点但账上找不到（号 $id）：把这一发的闹钟撤掉")
            Rules.disarmTimeById(app, id)
            return
        }

        Rules.onEvent(app, AutoEvent.ClockHit(id))
        // This runs whether or not onEvent picked any rules, so every hit sets the next alarm.
        Rules.reArmAfterFire(app, rule)
    }

    companion object {
        const val ACTION = "dev.beldevio.mobile.action.RULE"
        const val EXTRA_RULE_ID = "rule_id"
    }
}
