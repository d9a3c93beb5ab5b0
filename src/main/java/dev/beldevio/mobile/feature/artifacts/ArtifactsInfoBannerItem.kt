/*
 * Renders a note banner as a lazy list item, coloured from the theme's info token and dismissed
 * through the view model.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.state.ArtifactsViewModel

// List item showing a dismissable note in the theme's info colour.
private class ArtifactsInfoBannerItem(
    private val msg: String,
    private val vm: ArtifactsViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The colour comes from the composition local, so it follows whichever token set the
        // surrounding theme provides.
        val infoBlue = LocalRdTokens.current.infoBlue
        // The second argument is null, and dismissing calls dismissNote, which takes no session
        // id.
        InfoBanner(msg, null, infoBlue, { vm.dismissNote() })
    }
}
