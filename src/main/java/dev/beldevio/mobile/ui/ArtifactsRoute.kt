/*
 * Shows one session's artifacts through the app gateway, and back pops the navigation stack.
 */
package dev.beldevio.mobile.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.feature.artifacts.ArtifactsScreen

@Composable
internal fun ArtifactsRoute(graph: AppGraph, nav: NavHostController, entry: NavBackStackEntry) {
    // If there are no arguments or no sessionId key, the id is an empty string rather than null.
    val id = entry.arguments?.getString("sessionId").orEmpty()
    ArtifactsScreen(graph.gateway, id, onBack = { nav.popBackStack() })
}
