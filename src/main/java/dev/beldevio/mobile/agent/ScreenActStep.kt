package dev.beldevio.mobile.agent

/** 批量里的一步：action 是 tap / type / scroll；target 指哪一格，text 是要填的字。 */
data class ScreenActStep(val action: String, val target: String? = null, val text: String? = null)
