package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.feature.notify.Notifier

/**
 * 通知权限没开时，给规则工具的回复补一句提醒；权限开着就什么都不加。
 */
internal fun ruleNotifyCaveat(context: Context): String =
    if (Notifier.permissionGiven(context)) "" else " 另外：通知权限现在没开，规则照样会跑，但你在通知栏里看不见它。"
