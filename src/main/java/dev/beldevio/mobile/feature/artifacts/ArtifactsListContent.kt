/*
 * Renders the artifacts list from an ArtifactsUiState read through a Compose State, using its
 * error, note, loading and artifacts fields to decide which rows appear. Banner and empty-state
 * actions call back into ArtifactsViewModel (load with the session id, or dismissNote). The view
 * model makes every state change, and this code only reads state. As a BoxScope extension it must
 * be called inside a Box.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.RowCard
import dev.beldevio.mobile.components.SkeletonList
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.state.ArtifactsUiState
import dev.beldevio.mobile.state.ArtifactsViewModel

/** The artifacts list inside the pull-to-refresh box: error/note banners, loading skeleton, empty state, the artifact list and a footer note. */
@Composable
internal fun BoxScope.ArtifactsListContent(stateHolder: State<ArtifactsUiState>, vm: ArtifactsViewModel, sessionId: String) {
    // Reading through the delegate subscribes this composable to the state, so each new
    // ArtifactsUiState recomposes the list.
    val state by stateHolder
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 2.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        state.error?.let { err -> item { ErrorBanner(err) { vm.load(sessionId) } } }
        state.note?.let { note -> item { NoteBanner(note) { vm.dismissNote() } } }

        // The skeleton shows only while nothing is loaded yet; a reload that already has artifacts
        // keeps the old list visible.
        if (state.loading && state.artifacts.isEmpty()) {
            item { SkeletonList(count = 3) }
        }
        // With loading false, an error set and no artifacts, only the error banner and footer
        // show, because the banner replaces the empty state.
        if (state.artifacts.isEmpty() && !state.loading && state.error == null) {
            item { EmptyArtifacts { vm.load(sessionId) } }
        }
        if (state.artifacts.isNotEmpty()) {
            item { ArtifactsHeader(state) }
            // Keying by id keeps item state across reorders; LazyColumn throws if two artifacts
            // share an id.
            items(state.artifacts, key = { it.id }) { artifact ->
                ArtifactItem(artifact, vm, state)
            }
        }
        // The footer note is always the last row, whatever the state.
        item {
            RowCard {
                Text(stringResource(R.string.art_footer_note), modifier = Modifier.weight(1f), style = LocalRdType.current.caption, color = LocalRdTokens.current.text2)
            }
        }
    }
}
