/*
 * Closes the passed drawer from a coroutine, suspending until it is fully closed.
 */
package dev.beldevio.mobile.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawer8_9(drawerState: DrawerState) { drawerState.close() }
