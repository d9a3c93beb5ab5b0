/*
 * Calls closePreview once, when the caller leaves composition; the constant Unit key stops
 * recomposition from re-running the effect.
 */
package dev.beldevio.mobile.feature.artifacts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

import dev.beldevio.mobile.state.ArtifactsViewModel

/** Closes any open file preview when the artifacts screen leaves the composition. */
@Composable
internal fun ClosePreviewOnDispose(vm: ArtifactsViewModel) {
    DisposableEffect(Unit) { onDispose { vm.closePreview() } }
}
