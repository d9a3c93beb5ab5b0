/*
 * Its invoke reads neither the call nor the ask and always returns true.
 */
package dev.beldevio.mobile.agent

/**
 * Default tool approval: every tool call is approved.
 */
internal class ApproveAllTools {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") call: ToolCall, @Suppress("UNUSED_PARAMETER") ask: ToolAsk): Boolean =
        true
}
