/*
 * Closes the given drawer; the caller stays suspended until the animation is done.
 */
package dev.beldevio.mobile.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawer8_8(drawerState: DrawerState) { drawerState.close() }
