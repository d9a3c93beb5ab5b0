/*
 * The file side of the artifact sheet: reading the saved file into a SheetBody (capped at the
 * write limit), exporting it to a place the user picked, and the two WebView clients of the HTML
 * preview: one keeps the page from navigating away, the other turns page alert()/confirm() into
 * the sheet's own dialog.
 */
package dev.beldevio.mobile.feature.home

import android.content.Context
import android.net.Uri
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState
import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.LocalArtifact
import dev.beldevio.mobile.agent.MAX_WRITE_CHARS
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 读出成品正文：文件不在或读不出给原因；超过 [MAX_WRITE_CHARS] 字只留前面那段并标上截断。 */
internal fun readBody(file: File, context: Context): SheetBody {
    if (!file.isFile) return SheetBody.Missing(context.getString(R.string.lav_missing_not_found))
    val text = runCatching { file.readText() }.getOrNull()
        ?: return SheetBody.Missing(context.getString(R.string.lav_missing_read_fail))
    return if (text.length > MAX_WRITE_CHARS) SheetBody.Ready(text.take(MAX_WRITE_CHARS), truncated = true)
    else SheetBody.Ready(text, truncated = false)
}

/** 把成品 [artifact] 的文件原样拷到用户选的位置，结果写进 [note]。 */
internal suspend fun exportArtifact(
    context: Context,
    artifact: LocalArtifact,
    uri: Uri,
    file: File,
    note: MutableState<String?>,
) {
    val res = withContext(Dispatchers.IO) {
        runCatching {
            val out = context.contentResolver.openOutputStream(uri)
                ?: throw FileNotFoundException(uri.toString())
            out.use { o -> file.inputStream().use { it.copyTo(o) } }
        }
    }
    note.value = res.fold(
        onSuccess = { context.getString(R.string.lav_export_done) },
        onFailure = { e ->
            when {
                !file.isFile -> context.getString(R.string.lav_missing_not_found)
                e is FileNotFoundException || e is SecurityException -> context.getString(R.string.lav_export_no_location)
                else -> context.getString(R.string.lav_export_fail)
            }
        },
    )
}

/** 预览页不许跳走：页面里的链接和跳转一律拦下，只显示这份成品。 */
internal class HtmlPreviewWebViewClient : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = true
}

/** 页面的 alert()/confirm() 交给界面上的对话框，由它回 [JsResult]。 */
internal class HtmlPreviewChromeClient(
    private val jsDialog: MutableState<JsDialog?>,
) : WebChromeClient() {
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
        jsDialog.value = JsDialog.Alert(message.orEmpty(), result)
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult): Boolean {
        jsDialog.value = JsDialog.Confirm(message.orEmpty(), result)
        return true
    }
}
