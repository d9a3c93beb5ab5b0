package dev.beldevio.mobile.state

/**
 * What the composer shows under the input. [copyDraft] marks whether the
 * text should be offered as a copyable draft.
 */
data class ComposerHint(val text: String, val copyDraft: Boolean = false)
