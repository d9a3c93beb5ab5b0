/*
 * Immutable snapshot of settings screen state; defaults assume keep-alive on, notification
 * permission granted and battery optimisation exempted, with the theme following the system and
 * screen eye off.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.agent.ScreenEye
import dev.beldevio.mobile.domain.model.ThemeMode

data class SettingsUiState(
    val keepAlive: Boolean = true,
    val notifyPermission: Boolean = true,
    val pairedOnce: Boolean = false,
    /** 电池优化已放行 */
    val batteryExempt: Boolean = true,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    /** 通知使用权授权态 */
    val noteAccess: Boolean = false,
    val noteLive: Boolean = false,
    val vaultLabel: String? = null,
    val vaultLive: Boolean = false,
    val screenEye: ScreenEye = ScreenEye.OFF
)
