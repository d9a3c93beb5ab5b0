/*
 * Closes the drawer and resumes the calling coroutine once closing completes.
 */
package dev.beldevio.mobile.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawer8_5(drawerState: DrawerState) { drawerState.close() }
