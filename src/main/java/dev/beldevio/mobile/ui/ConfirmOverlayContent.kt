/*
 * Renders the confirmation overlay for the head of the pending list and forwards the user's
 * decision to the confirm view model. When the list is empty, nothing is drawn.
 */
package dev.beldevio.mobile.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.feature.confirm.ConfirmOverlay
import dev.beldevio.mobile.state.ConfirmViewModel

/** Shows the first pending confirmation together with the number of pending confirmations. */
internal class ConfirmOverlayContent(
    private val pending: State<List<Confirmation>>,
    private val confirmVm: ConfirmViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        val current = pending.value.firstOrNull()
        if (current != null) {
            // remaining counts the shown item too; three pending gives 3. The decision closure
            // captures the id shown at composition time, so it always answers that confirmation.
            ConfirmOverlay(
                confirmation = current,
                remaining = pending.value.size,
                onDecide = { decision -> confirmVm.decide(current.id, decision) },
            )
        }
    }
}
