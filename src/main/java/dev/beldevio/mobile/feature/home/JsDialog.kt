/*
 * Models a page-triggered dialog as either an alert or a confirm, each carrying the page's text
 * and the result the UI must resolve.
 */
package dev.beldevio.mobile.feature.home

import android.webkit.JsResult

/**
 * A page-triggered JavaScript alert()/confirm(). Holding the [JsResult] lets the dialog's
 * buttons resolve the page's dialog.
 */
internal sealed interface JsDialog {
    val message: String
    val result: JsResult

    data class Alert(override val message: String, override val result: JsResult) : JsDialog
    data class Confirm(override val message: String, override val result: JsResult) : JsDialog
}
