package dev.beldevio.mobile.agent

/**
 * 本机助手的「提醒账」里的一条：它自己在手机上排的待响提醒。
 */
data class ReminderRow(
    val id: Int,
    val title: String,
    /** 到点那一刻（墙钟毫秒）。 */
    val atMillis: Long,
    /** 提前量（分钟）；null 表示不提前。 */
    val advanceMinutes: Int?,
    /** 落账的时刻（墙钟毫秒）。 */
    val createdAtMillis: Long,
)
