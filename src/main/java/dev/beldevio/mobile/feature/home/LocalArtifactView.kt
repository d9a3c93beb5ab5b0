/*
 * Renders captured file artifacts as a tappable chip and as a full-screen preview sheet. The chip
 * only reports taps through onOpen; opening the sheet is left to the caller. The sheet reads the
 * file under the app's artifacts directory on the IO dispatcher and keeps the result in a
 * SheetBody state that moves from Loading to Missing or Ready. That state decides the body content
 * and whether the export and shortcut buttons are enabled. Export goes through the system
 * create-document picker and then exportArtifact, shortcut pinning goes through ArtifactShortcut,
 * and both report back through a shared note banner. HTML bodies go to HtmlPreview, whose chrome
 * client hands page JS dialogs to a Compose AlertDialog.
 */
package dev.beldevio.mobile.feature.home

import android.content.Context
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.LocalArtifact
import dev.beldevio.mobile.agent.PreviewKind
import dev.beldevio.mobile.agent.mimeOf
import dev.beldevio.mobile.agent.previewKindOf
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.data.agent.ArtifactShortcut
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// File artifacts: the compact on-screen chip and the full-screen in-app sheet that previews
// and exports them. The chip shows a small extension glyph, the name, and the byte size.
//
// Only the text-based formats are previewed: HTML in a WebView, everything else as a
// scrollable text block (previewKindOf decides which).

/** Compact chip for a captured artifact (small ext glyph · name · size).
 *  Tapping it calls [onOpen]. */
@Composable
fun ArtifactChip(artifact: LocalArtifact, onOpen: () -> Unit) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // The label is the upper-cased text after the last dot, cut to four characters, for example
    // "report.html" gives "HTML" and "a.tar.gz" gives "GZ"; a name with no dot or ending in a dot
    // gives an empty string, which becomes "FILE".
    val ext = artifact.name.substringAfterLast('.', "").uppercase().ifEmpty { "FILE" }.take(4)
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tokens.surface)
            .border(1.dp, tokens.line, RoundedCornerShape(12.dp))
            .clickable(
                role = Role.Button,
                onClickLabel = stringResource(R.string.lav_preview_file),
                onClick = onOpen,
            )
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Small monochrome file-type tile (extension monogram on a surface3 cell).
        Box(
            Modifier.size(36.dp).background(tokens.surface3, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The monogram is drawn at 0.8 of the faint style's font size so a four-letter label
            // fits inside the 36dp tile.
            Text(
                ext, color = tokens.text2,
                style = type.faint.copy(fontWeight = FontWeight.ExtraBold, fontSize = type.faint.fontSize * 0.8f),
            )
        }
        // Weight 1 gives the name column all the width the fixed tiles leave, so a long name is
        // ellipsized on one line instead of pushing the eye tile off the row.
        Column(Modifier.weight(1f)) {
            Text(
                artifact.name, color = tokens.text,
                style = type.body.copy(fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The size text comes from formatBytes, so the chip and the sheet subtitle always show
            // the same figure.
            Text(stringResource(R.string.lav_chip_saved, formatBytes(artifact.bytes)), color = tokens.infoBlue, style = type.caption)
        }
        // The 44dp outer box only reserves space around the 34dp tile; it has no click handler,
        // and taps anywhere on the row go to onOpen.
        Box(
            Modifier.size(44.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                Modifier.size(34.dp).background(tokens.surface3, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon carries its own content description, while the row's click label
                // describes the tap action for accessibility services.
                RdGlyph(RdIcon.Eye, tint = tokens.text2, contentDescription = stringResource(R.string.lav_preview), modifier = Modifier.size(18.dp))
            }
        }
    }
}

/**
 * The in-app "file sheet": a full-screen Dialog showing the artifact's rendered content
 * (HTML → WebView; other text → a scrollable text block), an export button that saves the file
 * to a user-chosen location, and a button that pins a Launcher shortcut. [onDismiss] fires from
 * the Close button and from the dialog's own dismiss request (e.g. back).
 */
@Composable
fun LocalArtifactSheet(artifact: LocalArtifact, onDismiss: () -> Unit) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // The context is used for reading the file, the shortcut call, string lookup in click handlers
    // and the export coroutine.
    val context = LocalContext.current
    // Because this scope belongs to the sheet's composition, an export that is still running is
    // cancelled if the sheet leaves the composition.
    val scope = rememberCoroutineScope()
    // Load the body once per opened artifact, off the main thread.
    val file = remember(artifact.name) { File(context.applicationContext.filesDir, "artifacts/${artifact.name}") }
    // Keying on the name means that opening a different artifact in the same place starts again
    // from Loading rather than showing the previous body.
    val sheet = remember(artifact.name) { mutableStateOf<SheetBody>(SheetBody.Loading) }
    // A brief status note surfaced under the header (export result / shortcut outcome).
    val note = remember(artifact.name) { mutableStateOf<String?>(null) }
    // The effect is keyed on the name, so a read still in progress is cancelled when the artifact
    // changes and its result never overwrites the new state.
    LaunchedEffect(artifact.name) {
        // Whatever readBody returns replaces Loading in a single assignment; the UI only sees the
        // final Missing or Ready value.
        sheet.value = withContext(Dispatchers.IO) { readBody(file, context) }
    }
    // "Export": the system document picker chooses the destination.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(mimeOf(artifact.name))) { uri ->
        if (uri != null) {
            // A null uri means the picker was cancelled, so nothing is written. The note state
            // itself is passed in so exportArtifact can post its result to the banner.
            scope.launch { exportArtifact(context, artifact, uri, file, note) }
        }
    }
    // Dismissing the dialog only calls onDismiss; the caller has to remove this composable for the
    // sheet to close.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false, // full-screen sheet
            decorFitsSystemWindows = false,
        ),
    ) {
        // With decorFitsSystemWindows off, the content extends under the system bars, so the
        // status and navigation bar padding here keeps the header and buttons clear of them.
        Column(
            Modifier.fillMaxSize().background(tokens.surface)
                .statusBarsPadding().navigationBarsPadding().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.heightIn(min = 4.dp))
            // Header: file name + subtitle (size · type) + Close.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // The title may take two lines, unlike the chip's single line, before it is
                    // ellipsized.
                    Text(
                        artifact.name, color = tokens.text, style = type.navTitle,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    // The type word comes from the same previewKindOf call as the body branch
                    // below, so the subtitle always names the renderer actually used.
                    Text(
                        stringResource(
                            R.string.lav_sheet_subtitle,
                            formatBytes(artifact.bytes),
                            stringResource(
                                if (previewKindOf(artifact.name) == PreviewKind.HTML) R.string.lav_preview_html
                                else R.string.lav_preview_text,
                            ),
                        ),
                        color = tokens.text3, style = type.caption,
                    )
                }
                // The Close target is 44dp square, while the glyph inside is only 18dp.
                Box(
                    Modifier.size(44.dp).clickable(
                        role = Role.Button,
                        onClickLabel = stringResource(R.string.lav_close_preview),
                        onClick = onDismiss,
                    ),
                    contentAlignment = Alignment.Center,
                ) {
                    RdGlyph(RdIcon.Close, tint = tokens.text2, contentDescription = stringResource(R.string.lav_close), modifier = Modifier.size(18.dp))
                }
            }
            // The banner appears only while the note is non-null; its dismiss sets it back to
            // null, and a later export or pin result replaces it.
            note.value?.let { msg ->
                InfoBanner(text = msg, color = tokens.infoBlue, onDismiss = { note.value = null })
            }
            // Body: HTML in a WebView, or the text in a scrollable mono block.
            Box(
                Modifier.weight(1f).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(tokens.surface2),
                contentAlignment = Alignment.TopStart,
            ) {
                // Each SheetBody state maps to exactly one body: a centred spinner, an amber
                // banner with the reason, or the rendered content.
                when (val s = sheet.value) {
                    is SheetBody.Loading -> CircularProgressIndicator(
                        Modifier.size(20.dp).align(Alignment.Center), color = tokens.text2, strokeWidth = 2.dp,
                    )
                    is SheetBody.Missing -> InfoBanner(
                        text = s.reason, modifier = Modifier.padding(12.dp), color = tokens.amber,
                    )
                    is SheetBody.Ready -> {
                        // previewKindOf is evaluated again on every recomposition from the name
                        // alone; the loaded text does not affect which renderer is chosen.
                        when (previewKindOf(artifact.name)) {
                            PreviewKind.HTML -> Column(Modifier.fillMaxSize()) {
                                // The notice sits above the WebView, because the page scrolls
                                // inside its own view. The same literal 200000 is passed in the
                                // text branch, so the two messages match only if both are changed
                                // together.
                                if (s.truncated) {
                                    Text(
                                        stringResource(R.string.lav_html_truncated, 200000),
                                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                                        color = tokens.amber,
                                        style = type.faint,
                                    )
                                }
                                // Weight 1 lets the WebView fill whatever height the optional
                                // notice leaves.
                                HtmlPreview(
                                    html = s.text,
                                    modifier = Modifier.weight(1f).fillMaxWidth(),
                                )
                            }
                            // Scrolling is applied before padding, so the 12dp inset scrolls along
                            // with the text instead of staying fixed at the edges.
                            PreviewKind.TEXT -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp)) {
                                Text(
                                    s.text, color = tokens.text, style = type.mono,
                                )
                                // In the text branch the truncation note comes after the text, so
                                // it is seen at the end of the scroll.
                                if (s.truncated) {
                                    Text(
                                        stringResource(R.string.lav_text_truncated, 200000),
                                        color = tokens.text3,
                                        style = type.faint,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // Actions: primary export, secondary Launcher shortcut. Neither can fire while loading/missing.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The value is read again on each recomposition, so both buttons become enabled
                // when the load finishes with Ready and stay disabled for Loading or Missing.
                val ready = sheet.value is SheetBody.Ready
                // The artifact name is passed to the picker as the suggested file name, and the
                // picker's MIME type comes from mimeOf on the same name.
                RdButton(
                    label = stringResource(R.string.lav_export),
                    onClick = { launcher.launch(artifact.name) },
                    modifier = Modifier.weight(1f),
                    primary = true,
                    enabled = ready,
                )
                // The pin call runs synchronously on the main thread inside the click. The when
                // expression has to cover every Outcome case, and either result replaces the
                // current note. getString is used because stringResource can only be called during
                // composition, not inside a click lambda.
                RdButton(
                    label = stringResource(R.string.lav_add_desktop),
                    onClick = {
                        val outcome = ArtifactShortcut.pin(context, artifact.name)
                        note.value = when (outcome) {
                            is ArtifactShortcut.Outcome.Requested ->
                                context.getString(R.string.lav_pin_requested, outcome.name)
                            is ArtifactShortcut.Outcome.Blocked -> outcome.reason
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = ready,
                )
            }
            // The footer is shown in every state, including Loading and Missing.
            Text(
                stringResource(R.string.lav_export_footer),
                color = tokens.text3,
                style = type.faint,
            )
            // The bottom spacer keeps the footer from touching the navigation-bar padding.
            Spacer(Modifier.heightIn(min = 6.dp))
        }
    }
}


/**
 * The HTML WebView rendering artifact HTML held as a string. JavaScript is on; file and content
 * access, DOM storage and the cache are off, and mixed content is never allowed.
 * `onRelease` tears the WebView down when it leaves the composition.
 */
@Composable
private fun HtmlPreview(html: String, modifier: Modifier = Modifier) {
    // The theme values here only style the AlertDialog; the WebView content keeps the page's own
    // styling.
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // A JS dialog the page raised, surfaced as a themed AlertDialog instead of the WebView's
    // default one. Cleared on OK/dismiss.
    val jsDialog = remember { mutableStateOf<JsDialog?>(null) }
    // The html is read only inside the factory, which runs once for each view instance; there is
    // no update block, so a different string passed later does not reload the page.
    AndroidView(
        factory = { ctx: Context ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                settings.domStorageEnabled = false
                settings.cacheMode = WebSettings.LOAD_NO_CACHE
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                webViewClient = HtmlPreviewWebViewClient()
                // The chrome client gets the jsDialog state; whatever JsDialog it stores there is
                // shown by the AlertDialog below.
                webChromeClient = HtmlPreviewChromeClient(jsDialog)
                // With a null base URL the page has no real origin, so relative links and
                // resources have nothing to resolve against.
                loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
            }
        },
        modifier = modifier,
        onRelease = { it.destroy() },
    )
    // Taking the value into a local lets the lambdas below act on this dialog's JsResult even
    // after the state is cleared.
    val d = jsDialog.value
    if (d != null) {
        // Each exit path calls confirm or cancel on the page's JsResult exactly once and then
        // clears the state, since the page's script waits until the result is reported. A
        // dismissal outside the buttons counts as cancel.
        AlertDialog(
            onDismissRequest = { d.result.cancel(); jsDialog.value = null },
            title = null,
            text = { Text(d.message, color = tokens.text, style = type.body) },
            confirmButton = {
                // alert → a single "Got it"; confirm → OK + Cancel. Both report back through
                // the page's JsResult.
                val ok = if (d is JsDialog.Confirm) R.string.lav_dialog_ok else R.string.lav_dialog_got
                RdButton(
                    label = stringResource(ok),
                    onClick = { d.result.confirm(); jsDialog.value = null },
                )
            },
            dismissButton = if (d is JsDialog.Confirm) {
                {
                    // Only Confirm dialogs get this button; for an alert the dismiss slot is null
                    // and "Got it" is the only choice.
                    RdButton(
                        label = stringResource(R.string.drawer_cancel),
                        onClick = { d.result.cancel(); jsDialog.value = null },
                    )
                }
            } else null,
            containerColor = tokens.surface,
        )
    }
}

/**
 * A compact byte label for the chip + sheet subtitle: `B` up to 1 KB, `KB` up to 1 MB, `MB`
 * above.
 */
private fun formatBytes(bytes: Int): String = when {
    // The comparisons are strict, so exactly 1048576 bytes still reads "1024 KB", while 2621440
    // gives "2.5 MB". String.format uses the default locale, so the decimal separator can be a
    // comma.
    bytes > 1024 * 1024 -> String.format("%.1f MB", bytes / 1024.0 / 1024.0)
    // The KB figure has no decimals and is rounded half up, for example 1536 gives "2 KB"; exactly
    // 1024 falls through to "1024 B".
    bytes > 1024 -> String.format("%.0f KB", bytes / 1024.0)
    else -> "$bytes B"
}
