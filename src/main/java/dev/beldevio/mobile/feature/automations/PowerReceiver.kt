/*
 * Turns charge plug and unplug broadcasts into ChargeChanged events for Rules.onEvent. onReceive
 * maps the action to a ChargeSide, logs and stops early on any other action, and logs again only
 * when at least one rule was picked. register subscribes it at run time, the only way Android 8+
 * delivers these two broadcasts.
 */
package dev.beldevio.mobile.feature.automations

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import dev.beldevio.mobile.agent.AutoEvent
import dev.beldevio.mobile.agent.ChargeSide
import dev.beldevio.mobile.agent.said
import dev.beldevio.mobile.core.FrameLog

/**
 * 充电插拔广播接收器：把 ACTION_POWER_CONNECTED / ACTION_POWER_DISCONNECTED
 * 翻译成 AutoEvent.ChargeChanged 交给 Rules.onEvent，挑中规则时记一笔。
 * 认不出的 action 记下原文后跳过。
 */
class PowerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // For example ACTION_POWER_DISCONNECTED becomes UNPLUG, while a null or any other action
        // gives null.
        val side = when (intent.action) {
            Intent.ACTION_POWER_CONNECTED -> ChargeSide.PLUG
            Intent.ACTION_POWER_DISCONNECTED -> ChargeSide.UNPLUG
            else -> null
        }
        if (side == null) {   // 兜底：认不出的 action 记下原文再跳过
            FrameLog.note("充电广播收到一条认不出的 action：${intent.action}，跳过")
            return
        }
        // Rules gets the application context, which outlives this onReceive call.
        val app = context.applicationContext
        val names = Rules.onEvent(app, AutoEvent.ChargeChanged(side))
        // onEvent returns the picked rule names; an empty list means nothing is logged.
        if (names.isNotEmpty()) FrameLog.note("充电变化（${side.said()}）挑中 ${names.size} 条规则")
    }

    companion object {
        /**
         * Android 8+ 只把插拔电广播递给代码里注册的接收器（清单里那一条收不到）：规则引擎起来时注册一次，
         * 挂在 applicationContext 上，随进程活着。这两条是系统广播，不用带导出标记。
         */
        fun register(context: Context) {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
            context.applicationContext.registerReceiver(PowerReceiver(), filter)
        }
    }
}
