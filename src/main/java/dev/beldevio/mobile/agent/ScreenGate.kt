/*
 * Risk level of tapping one node, from screenGateOf; it picks the confirmation wording and the
 * note after a tap.
 */
package dev.beldevio.mobile.agent

/** 点一格的门级：聊天 App 里的发送 / 撤不回的高危 / 界面里走动 / 普通。 */
enum class ScreenGate { SEND_OK, DANGER, NAV, PLAIN }
