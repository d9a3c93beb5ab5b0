/*
 * Shows the About screen and translates its two callbacks into back stack operations. Legal pages
 * are addressed by a slug passed to Route.legal.
 */
package dev.beldevio.mobile.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.beldevio.mobile.feature.settings.AboutScreen

/**
 * About composable host: stateless. A back tap pops the back stack; the legal rows open the
 * destination built by [Route.legal] as a single-top entry.
 */
internal class AboutDestination(
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each slug yields its own route, so single-top only blocks a repeat of the same legal
        // page, not a switch between pages.
        AboutScreen(
            onBack = { nav.popBackStack() },
            onOpenLegal = { slug -> nav.navigate(Route.legal(slug)) { launchSingleTop = true } },
        )
    }
}
