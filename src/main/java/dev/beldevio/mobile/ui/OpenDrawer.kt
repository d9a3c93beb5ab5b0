/*
 * Suspends until the given DrawerState finishes opening.
 */
package dev.beldevio.mobile.ui

import androidx.compose.material3.DrawerState

/**
 * 打开共享的侧栏抽屉。
 */
suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
