/*
 * When the scanner screen is left, resets the status-bar icon colour through the supplied
 * applyIcons callback, using the device's current night-mode setting instead of undoing the
 * scanner's change.
 */
package dev.beldevio.mobile.feature.connect

import android.view.Window
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/**
 * 离页时把状态栏图标恢复成「按当前真主题」的底色 —— 不能只反转扫码页改过的那个方向，要按真主题算。
 */
@Composable
internal fun QrScannerDisposeStatusIcons(
    window: android.view.Window,
    applyIcons: (Window, Boolean) -> Unit,
) {
    val context = LocalContext.current
    // Keyed on Unit, so the hook is set up once and acts only on disposal.
    DisposableEffect(Unit) {
        onDispose {
            // 按当前真主题定状态栏图标底色，不按扫码页临时方向
            val isDark = (context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
                android.content.res.Configuration.UI_MODE_NIGHT_YES
            applyIcons(window, isDark)
        }
    }
}
