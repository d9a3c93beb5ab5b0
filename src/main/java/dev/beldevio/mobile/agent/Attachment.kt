/*
 * Image holds a data URL sent as vision input; TextFile holds text for the prompt.
 */
package dev.beldevio.mobile.agent

sealed interface Attachment {
    data class Image(val dataUrl: String, val name: String) : Attachment
    data class TextFile(val content: String, val name: String) : Attachment
}
