/*
 * Wraps the model's askLocalConfirm, called inside the model's scope, as a callable object that
 * returns its Boolean answer.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.agent.ToolAsk
import dev.beldevio.mobile.agent.ToolCall

private class AskLocalConfirmRef(private val model: HomeViewModel) {
    suspend operator fun invoke(call: ToolCall, ask: ToolAsk): Boolean =
        with(model) { askLocalConfirm(call, ask) }
}
