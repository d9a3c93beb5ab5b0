/*
 * Guards contact tools behind runtime contact permissions. Each function returns null when the
 * needed grant is already held. Otherwise it asks PermissionBroker right away, and if the user
 * declines it returns a ToolResult.Rejected whose text points the model to other sources instead
 * of guessed numbers. Callers must check the result before touching contacts and return any
 * non-null value unchanged.
 */
package dev.beldevio.mobile.data.agent

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import dev.beldevio.mobile.agent.PermissionAsk
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.ToolResult

/** 通讯录单次查询的行数上限。 */
private const val ROW_LIMIT = 300

/**
 * 缺读通讯录授权就走 [PermissionBroker] 当场请求。
 * 返回非空 = **对方已拒**，调用处直接 return 它（[ToolResult.Rejected] 回写给模型收住，不硬编）。
 * `null` = 已放行。
 */
suspend fun ensureReadContacts(
    context: Context,
    broker: PermissionBroker,
    reason: String,
): ToolResult? {
    // When the grant is already held, the broker is never called, so repeat calls show no prompt.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    ) return null
    val granted = broker.request(PermissionAsk(listOf(Manifest.permission.READ_CONTACTS), reason))
    if (granted) return null
    return ToolResult.Rejected(
        "用户没给读取通讯录的权限，查不了号码。让他直接把号码报出来，或者从刚复制的短信、" +
            "名片网页里读（clipboard_read / web_fetch 那两只不要通讯录权限）；不要拿记忆里" +
            "的号凑一个去拨。",
    )
}

/**
 * 写通讯录用的护栏：不光读权限，还要写权限。缺了就走 [PermissionBroker] 当场一起请求；
 * 拒了就回写 [ToolResult.Rejected]，让模型把名字和号码照实念回给用户，让他在系统通讯录里
 * 自己新建一条，不拿 remember_local 充成「存好了」。`null` = 已放行。
 */
suspend fun ensureWriteContacts(
    context: Context,
    broker: PermissionBroker,
    reason: String,
): ToolResult? {
    val read = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    val write = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) ==
        PackageManager.PERMISSION_GRANTED
    // Both grants must be held; missing either one triggers a single request that lists both
    // permissions.
    if (read && write) return null
    val ask = PermissionAsk(
        listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS),
        reason,
    )
    val granted = broker.request(ask)
    // A true result from the broker means the caller may go ahead; only a refusal produces the
    // rejection text.
    if (granted) return null
    return ToolResult.Rejected(
        "用户没给写通讯录的权限，这个人存不进去。把名字和号码照实念回给用户，让他在系统通讯录" +
            "里自己新建一条；不要拿 remember_local 充成“存好了”（那是本机的长记忆，不是通讯录）。",
    )
}
