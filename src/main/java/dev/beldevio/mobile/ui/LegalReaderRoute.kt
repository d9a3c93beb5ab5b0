/*
 * Resolves the `doc` navigation argument through legalDocOf. A resolved document is shown in
 * LegalReaderScreen, and an unresolved one leaves the route.
 */
package dev.beldevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import dev.beldevio.mobile.feature.settings.LegalReaderScreen
import dev.beldevio.mobile.feature.settings.legalDocOf

/**
 * Legal reader route. A missing or unknown `doc` argument pops the back stack
 * instead of rendering a document.
 */
@Composable
fun AnimatedContentScope.LegalReaderRoute(
    entry: NavBackStackEntry,
    nav: NavHostController,
) {
    val doc = legalDocOf(entry.arguments?.getString("doc"))
    if (doc == null) {
        // The pop runs in an effect keyed on Unit, so it runs once on entering composition, not
        // during composition or on every recomposition.
        LaunchedEffect(Unit) { nav.popBackStack() }
    } else {
        // The screen's back action pops this entry.
        LegalReaderScreen(doc) { nav.popBackStack() }
    }
}
