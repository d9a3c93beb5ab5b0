/*
 * Closes the passed drawer, returning only after its closing animation ends.
 */
package dev.beldevio.mobile.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawer8_11(drawerState: DrawerState) { drawerState.close() }
