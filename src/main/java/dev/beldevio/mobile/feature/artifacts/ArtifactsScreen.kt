/*
 * Shows one runner session's files in a pull-to-refresh list and opens a preview sheet over it.
 * ArtifactsScreen gets a per-session ArtifactsViewModel built over the RunnerGateway and an
 * ArtifactSaver rooted in the app's files directory. It collects the view model's single state
 * object and turns each user action (refresh, retry, preview, download, remove) into a view-model
 * call. Every list section, the status note and the sheet are redrawn from that state alone.
 * FileRow draws one row for either a server artifact or a device-saved file, PreviewSheet picks
 * its body from the ArtifactPreview variant, and styleOf and formatBytes are pure helpers that
 * turn a kind into a badge and a byte count into a size label.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.components.RowCard
import dev.beldevio.mobile.components.StateKind
import dev.beldevio.mobile.components.StateView
import dev.beldevio.mobile.data.store.ArtifactSaver
import dev.beldevio.mobile.data.store.SavedArtifact
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.artifactPdfBg
import dev.beldevio.mobile.designsystem.artifactPdfFg
import dev.beldevio.mobile.designsystem.artifactPngBg
import dev.beldevio.mobile.designsystem.artifactPngFg
import dev.beldevio.mobile.designsystem.artifactXlsxBg
import dev.beldevio.mobile.designsystem.artifactXlsxFg
import dev.beldevio.mobile.domain.model.Artifact
import dev.beldevio.mobile.domain.model.ArtifactKind
import dev.beldevio.mobile.domain.repo.RunnerGateway
import dev.beldevio.mobile.state.ArtifactPreview
import dev.beldevio.mobile.state.ArtifactsViewModel
import java.io.File
import kotlinx.coroutines.delay

/**
 * The session's file list: server artifacts with preview and download,
 * plus the files saved on this device.
 *
 *  - **Download** ([ArtifactSaver]) saves the file to the app's files
 *    dir under `artifacts`.
 *  - **Preview** shows text content in a scrollable monospace block
 *    and an "unavailable" sheet with the known metadata otherwise.
 */
@Composable
fun ArtifactsScreen(
    gateway: RunnerGateway,
    sessionId: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The saver is handed only a File under the application context's filesDir, and remember keyed
    // on context rebuilds it only when the composition-local context changes.
    val context = LocalContext.current
    val saver = remember(context) {
        ArtifactSaver(java.io.File(context.applicationContext.filesDir, "artifacts"))
    }
    // Keyed per session so navigating between sessions never reuses one
    // session's cached state for another.
    val key = "artifacts-$sessionId"
    // viewModel looks the key up in the current ViewModelStoreOwner and calls the factory only
    // when nothing is stored under that key yet. After that the same instance comes back for this
    // session even if gateway or saver change, so swapping them takes effect only under a
    // different key.
    val vm = viewModel<ArtifactsViewModel>(
        key = key,
        factory = remember(gateway, saver) {
            // The factory ignores modelClass and always builds ArtifactsViewModel; the unchecked
            // cast holds because the call above only ever requests that class.
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ArtifactsViewModel(gateway, saver) as T
            }
        },
    )
    // Every branch below reads this one snapshot, so loading, error, artifacts, saved, note and
    // preview are always judged together and any state emission recomposes the screen.
    val stateHolder = vm.state.collectAsState()
    val screen by stateHolder
    // Keyed on sessionId, so load runs on entering composition and again only when the session
    // changes; recompositions caused by state updates do not repeat the fetch.
    LaunchedEffect(sessionId) { vm.load(sessionId) }
    // Transient notes auto-dismiss.
    LaunchedEffect(screen.note) {
        // The effect restarts whenever note changes, cancelling any pending delay, so each new
        // note gets the full 7 seconds. For example, note A at 0 s and note B at 5 s dismisses B
        // at 12 s, not at 7 s. A null note starts no timer, and leaving the screen cancels the
        // wait before dismissNote runs.
        if (screen.note != null) {
            delay(7_000)
            vm.dismissNote()
        }
    }
    // Runs once when the screen leaves composition. It also fires when the activity is recreated,
    // while the keyed view model survives in its store; the LaunchedEffect above then calls load
    // again in the new composition.
    ClosePreviewOnDispose(vm)

    Column(modifier = modifier.fillMaxSize()) {
        RdTopBar(
            title = stringResource(R.string.art_title),
            onBack = onBack,
            subtitle = stringResource(R.string.art_subtitle),
        )
        // isRefreshing is true only when a load runs over an already filled server list; during
        // the first load the list shows its loading skeleton instead, so the two spinners never
        // appear together. onRefresh is remembered per view model and session, so the box keeps
        // one stable lambda.
        PullToRefreshBox(
            isRefreshing = screen.loading && screen.artifacts.isNotEmpty(),
            onRefresh = remember(vm, sessionId) { { vm.refresh(sessionId) } },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = rememberPullToRefreshState(),
        ) {
        ArtifactsListContent(stateHolder, vm, sessionId)
        }
        // Preview sheet.
        val previewState = screen.preview
        // The sheet is drawn only while preview is non-null. Both of its close controls call the
        // same closePreview lambda, which is remembered per view model.
        if (previewState != null) {
            val closePreview = remember(vm) { { vm.closePreview() } }
            PreviewSheet(
                preview = previewState,
                onClose = closePreview,
            )
        }
    }
}

// -------------------------------------------------------------------
// Rows + sheets
// -------------------------------------------------------------------

/**
 * One file row: kind badge, name, status line and the preview, download
 * and (for files saved on this device) remove actions.
 */
@Composable
internal fun FileRow(
    artifact: Artifact,
    saved: SavedArtifact?,
    onPreview: () -> Unit,
    onDownload: () -> Unit,
    onRemoveSaved: () -> Unit,
) {
    // Badge text and colours come only from styleOf on the kind; for example, a PDF artifact gets
    // a "PDF" badge, and an ARCHIVE gets "ZIP" in those same PDF colours.
    val style = styleOf(artifact.kind)
    val tokens = LocalRdTokens.current
    // The RowCard label names the file and gives the row one spoken description; each action
    // button below carries its own description and click label.
    RowCard(contentDescription = stringResource(R.string.art_view_file, artifact.name)) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .background(style.bg, RoundedCornerShape(9.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The badge text is drawn extra bold at 0.8 times the faint style's font size,
                // which has to leave room for four-letter labels such as XLSX or CODE inside the
                // 36 dp box.
                Text(
                    style.label,
                    color = style.fg,
                    style = LocalRdType.current.faint.copy(
                        fontWeight = FontWeight.ExtraBold,
                        fontSize = LocalRdType.current.faint.fontSize * 0.8f,
                    ),
                )
            }
            Spacer(Modifier.width(11.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    artifact.name,
                    style = LocalRdType.current.body.copy(fontWeight = FontWeight.SemiBold),
                    color = tokens.text,
                    maxLines = 2,
                )
                // The status line reads state · size, plus a saved suffix for device files; for
                // example, a ready 2 500 000-byte saved file shows the ready label, "2.4 MB", then
                // the saved label.
                val state = stringResource(
                    if (artifact.ready) R.string.art_ready else R.string.art_generating,
                )
                // A null byte count falls back to the localized size-unknown label, so artifacts
                // whose size the server does not report still get a complete status line.
                val sizeText = formatBytes(
                    artifact.bytes,
                    unknownLabel = stringResource(R.string.art_size_unknown),
                )
                val localSuffix = if (saved != null) {
                    " · " + stringResource(R.string.art_saved_local)
                } else {
                    ""
                }
                // Saved rows switch the status colour to infoBlue, while server rows use text3.
                Text(
                    "$state · $sizeText$localSuffix",
                    style = LocalRdType.current.caption,
                    color = if (saved != null) tokens.infoBlue else tokens.text3,
                )
            }
            // Preview, download and (for saved files) remove buttons.
            Row(
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each action is a 44 dp box around a 34 dp clickable button. The outer box spaces
                // the buttons and merges its children into one accessibility node whose
                // description names the file. The inner box supplies the click label and button
                // role.
                val previewName = stringResource(R.string.art_preview_name, artifact.name)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .semantics(mergeDescendants = true) {
                            contentDescription = previewName
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Clicks are disabled and the background is dimmed while the artifact is not
                    // ready, so no preview can start for a file still being generated.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .background(
                                if (artifact.ready) tokens.surface3 else tokens.surface2,
                                RoundedCornerShape(9.dp),
                            )
                            .clickable(
                                enabled = artifact.ready,
                                onClickLabel = stringResource(R.string.art_preview),
                                role = Role.Button,
                                onClick = onPreview,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The eye glyph gets the preview label as its description and a
                        // ready-dependent tint that matches the disabled background.
                        RdGlyph(
                            RdIcon.Eye,
                            if (artifact.ready) tokens.text2 else tokens.text3,
                            stringResource(R.string.art_preview),
                            Modifier.size(18.dp),
                        )
                    }
                }
                val downloadName = stringResource(R.string.art_download_name, artifact.name)
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .semantics(mergeDescendants = true) {
                            contentDescription = downloadName
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    // Download follows the same ready gate and dimmed colours as preview, so a row
                    // that is still generating offers neither action.
                    Box(
                        modifier = Modifier
                            .size(34.dp)
                            .background(
                                if (artifact.ready) tokens.surface3 else tokens.surface2,
                                RoundedCornerShape(9.dp),
                            )
                            .clickable(
                                enabled = artifact.ready,
                                onClickLabel = stringResource(R.string.art_download),
                                role = Role.Button,
                                onClick = onDownload,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        RdGlyph(
                            RdIcon.Download,
                            if (artifact.ready) tokens.text2 else tokens.text3,
                            stringResource(R.string.art_download),
                            Modifier.size(18.dp),
                        )
                    }
                }
                // Only rows built from a SavedArtifact get the remove action. Its description uses
                // the saved name, and it has no ready gate because saved rows are always marked
                // ready.
                if (saved != null) {
                    val removeName = stringResource(R.string.art_remove_local_name, saved.name)
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .semantics(mergeDescendants = true) {
                                contentDescription = removeName
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            modifier = Modifier
                                .size(34.dp)
                                .background(tokens.surface3, RoundedCornerShape(9.dp))
                                .clickable(
                                    onClickLabel = stringResource(R.string.art_remove_local),
                                    role = Role.Button,
                                    onClick = onRemoveSaved,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            RdGlyph(RdIcon.Close, tokens.text2, stringResource(R.string.art_remove_local), Modifier.size(18.dp))
                        }
                    }
                }
            }
    }
}

/**
 * The preview sheet — content depends on the [ArtifactPreview] state.
 */
@Composable
private fun PreviewSheet(preview: ArtifactPreview, onClose: () -> Unit) {
    // The sheet covers the whole area with a backdrop in a fixed colour and pins its panel to the
    // bottom edge; navigation-bar inset padding keeps the close button clear of the system bar.
    val tokens = LocalRdTokens.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x9906070A)),
    ) {
        // mergeDescendants groups the panel's content into one node for accessibility services.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .semantics(mergeDescendants = true) {},
        ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    tokens.surface,
                    RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
                )
                .padding(horizontal = 16.dp)
                .windowInsetsPadding(WindowInsets.navigationBars),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.heightIn(min = 8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.art_preview_title),
                    style = LocalRdType.current.navTitle,
                    color = tokens.text,
                    modifier = Modifier.weight(1f),
                )
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clickable(
                            onClickLabel = stringResource(R.string.art_close_preview),
                            role = Role.Button,
                            onClick = onClose,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    RdGlyph(RdIcon.Close, tokens.text2, stringResource(R.string.art_close), Modifier.size(18.dp))
                }
            }
            // The body switches on the ArtifactPreview variant: Loading names the file beside a
            // small spinner, Text shows the returned body, and Unavailable shows the reason plus
            // the artifact's known metadata.
            when (preview) {
                is ArtifactPreview.Loading -> {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = tokens.text2,
                            strokeWidth = 2.dp,
                        )
                        Text(
                            stringResource(R.string.art_loading_file, preview.artifact.name),
                            style = LocalRdType.current.caption,
                            color = tokens.text2,
                        )
                    }
                }

                is ArtifactPreview.Text -> {
                    // Height is capped at 300 dp and the content scrolls inside it, so long text
                    // never pushes the close button off the panel. Because background and scroll
                    // come before the 12 dp padding, the padding scrolls along with the text.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 300.dp)
                            .background(tokens.surface2, RoundedCornerShape(12.dp))
                            .verticalScroll(rememberScrollState())
                            .padding(12.dp),
                    ) {
                        Text(
                            preview.body,
                            style = LocalRdType.current.mono,
                            color = tokens.text,
                        )
                        // When truncated is set, a note under the body says that the text shown is
                        // not the whole file.
                        if (preview.truncated) {
                            Text(
                                stringResource(R.string.art_text_truncated),
                                style = LocalRdType.current.faint,
                                color = tokens.text3,
                            )
                        }
                    }
                }

                is ArtifactPreview.Unavailable -> {
                    Text(
                        preview.artifact.name,
                        style = LocalRdType.current.bodyStrong,
                        color = tokens.text,
                    )
                    // The reason text comes from the preview state and is shown as is, inside an
                    // amber banner.
                    InfoBanner(preview.reason, color = tokens.amber)
                    RowCard {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                            Text(
                                stringResource(R.string.art_confirmed_info),
                                style = LocalRdType.current.caption.copy(fontWeight = FontWeight.SemiBold),
                                color = tokens.text,
                            )
                            // Metadata is formatted into the single art_meta string from the badge
                            // label, the size label and a ready or still-generating label, so the
                            // kind named here matches the row's badge.
                            Text(
                                stringResource(
                                    R.string.art_meta,
                                    styleOf(preview.artifact.kind).label,
                                    formatBytes(preview.artifact.bytes, unknownLabel = stringResource(R.string.art_size_unknown)),
                                    stringResource(
                                        if (preview.artifact.ready) R.string.art_ready else R.string.art_still_generating,
                                    ),
                                ),
                                style = LocalRdType.current.caption,
                                color = tokens.text3,
                            )
                        }
                    }
                }
            }
            // Primary styling is dropped only while the preview is loading; the button closes the
            // sheet in every state.
            RdButton(
                label = stringResource(R.string.art_close),
                onClick = onClose,
                modifier = Modifier.fillMaxWidth(),
                primary = preview !is ArtifactPreview.Loading,
            )
            Spacer(Modifier.heightIn(min = 10.dp))
        }
        }
    }
}

// -------------------------------------------------------------------
// Pure presentation helpers
// -------------------------------------------------------------------

/**
 * Several kinds share a palette: ARCHIVE with PDF, CODE and OTHER with PNG, and DOC with XLSX.
 * Because this when is an expression with no else, adding an ArtifactKind value will not compile
 * until it gets a branch here.
 */
private fun styleOf(kind: ArtifactKind): KindStyle = when (kind) {
    ArtifactKind.SPREADSHEET -> KindStyle("XLSX", artifactXlsxBg, artifactXlsxFg)
    ArtifactKind.PDF -> KindStyle("PDF", artifactPdfBg, artifactPdfFg)
    ArtifactKind.IMAGE -> KindStyle("PNG", artifactPngBg, artifactPngFg)
    ArtifactKind.ARCHIVE -> KindStyle("ZIP", artifactPdfBg, artifactPdfFg)
    ArtifactKind.CODE -> KindStyle("CODE", artifactPngBg, artifactPngFg)
    ArtifactKind.DOC -> KindStyle("DOC", artifactXlsxBg, artifactXlsxFg)
    ArtifactKind.OTHER -> KindStyle("FILE", artifactPngBg, artifactPngFg)
}

/** KB/MB formatting; null → the localized "size unknown" label. */
private fun formatBytes(bytes: Long?, unknownLabel: String): String = when {
    // Thresholds are strict, so an exact power stays in the smaller unit: 1 024 gives "1024 B" and
    // 1 048 576 gives "1024 KB". %.0f rounds, so 1 500 gives "1 KB", while 2 500 000 gives "2.4
    // MB". format uses the default locale, so the decimal separator follows the device settings.
    bytes == null -> unknownLabel
    bytes > 1_048_576 -> "%.1f MB".format(bytes / 1048576.0)
    bytes > 1_024 -> "%.0f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
