/*
 * A DisposableEffect result whose disposal does nothing.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.runtime.DisposableEffectResult

/** DisposableEffect 的空回收。 */
class NoOpDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
