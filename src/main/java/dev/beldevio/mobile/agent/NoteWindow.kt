package dev.beldevio.mobile.agent

/** 分钟数 + 可选备注。 */
internal data class NoteWindow(val minutes: Int, val note: String?)
