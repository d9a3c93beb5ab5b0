/*
 * While a session is selected, each emitted bubble is appended to the detail's echoes. Otherwise
 * its text becomes the composer hint, unless hintIsCooling returns true for the dismissed hint,
 * the time it was dismissed and the current clock.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.domain.model.SayBubble
import kotlinx.coroutines.flow.FlowCollector

private class SayBubbleCollector(private val model: HomeViewModel) : FlowCollector<SayBubble> {
    override suspend fun emit(value: SayBubble) {
        if (model._state.value.selectedId != null) {
            model.patchDetail { d -> d.copy(echoes = d.echoes + value) }
        } else if (!hintIsCooling(
                value.text,
                model.dismissedHint,
                model.dismissedHintAt,
                System.currentTimeMillis()
            )
        ) {
            model._state.value =
                model._state.value.copy(composerHint = ComposerHint(value.text))
        }
    }
}
