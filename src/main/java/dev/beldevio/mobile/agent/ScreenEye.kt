/*
 * The three states of the screen-reading service, as Screens.eye reports them; the settings page
 * and the screen tools each cover all three.
 */
package dev.beldevio.mobile.agent

/** 读屏服务：没开 / 开关开着但系统没绑上 / 已就绪。 */
enum class ScreenEye { OFF, NOT_BOUND, READY }
