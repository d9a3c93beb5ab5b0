/*
 * Closes the drawer; it must be called from a coroutine, since close suspends.
 */
package dev.beldevio.mobile.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawer8_10(drawerState: DrawerState) { drawerState.close() }
