/*
 * Effect disposal result that removes its observer from its owner's lifecycle.
 */
package dev.beldevio.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Wrapper so the onDispose unregisters on the same owner.
 */
class SettingsObserverDisposable(
    private val settingsOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removal uses the owner captured at construction, even if a different owner is current by the
     * time this runs.
     */
    override fun dispose() {
        settingsOwner.lifecycle.removeObserver(observer)
    }
}
