package dev.beldevio.mobile.agent

/** 日程实例的一行：标题、日历、地点、起止时间、事件 id 与是否重复。 */
data class InstanceRow(
    val title: String,
    val calendar: String,
    val location: String,
    val allDay: Boolean,
    val beginMillis: Long,
    val endMillis: Long,
    val eventId: Long = 0,
    val recurring: Boolean = false,
)
