/*
 * Suspends the caller until the given drawer has finished animating closed.
 */
package dev.beldevio.mobile.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawer8_1_1_1(drawerState: DrawerState) { drawerState.close() }
