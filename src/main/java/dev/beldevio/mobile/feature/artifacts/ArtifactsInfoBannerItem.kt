/*
 * Renders a note banner as a lazy list item, coloured from the theme's info token and dismissed
 * through the caller's onDismiss.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.runtime.Composable
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.designsystem.LocalRdTokens

// List item showing a dismissable note in the theme's info colour.
@Composable
internal fun NoteBanner(msg: String, onDismiss: () -> Unit) {
    // The colour comes from the composition local, so it follows whichever token set the
    // surrounding theme provides.
    val infoBlue = LocalRdTokens.current.infoBlue
    // The second argument (action label) is null: the banner only offers dismissing.
    InfoBanner(msg, null, infoBlue, onDismiss)
}
