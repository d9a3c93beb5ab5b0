package dev.beldevio.mobile.agent

/** 分钟数 + 可选备注。 */
data class NoteWindow(val minutes: Int, val note: String?)
