/*
 * Suspends until the given Material 3 drawer state reports the drawer closed.
 */
package dev.beldevio.mobile.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawer8_2(drawerState: DrawerState) { drawerState.close() }
