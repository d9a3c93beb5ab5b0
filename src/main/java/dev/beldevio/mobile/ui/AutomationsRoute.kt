/*
 * Shows the automations screen backed by the app gateway, and back pops the navigation stack.
 */
package dev.beldevio.mobile.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.feature.automations.AutomationsScreen

@Composable
internal fun AutomationsRoute(graph: AppGraph, nav: NavHostController, entry: NavBackStackEntry) {
    AutomationsScreen(graph.gateway, onBack = { nav.popBackStack() })
}
