/*
 * Closes the given drawer, suspending the calling coroutine until the close animation finishes.
 */
package dev.beldevio.mobile.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) { drawerState.close() }
