/*
 * Holds the connect screen's callbacks, its texts and two integers, so they can be passed around
 * as one function of a Composer and an Int. Each call hands every held value, unchanged, to
 * restartScanFallbackScreen, along with the composer and the Int it was given.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.runtime.Composer

class ScanFallbackRestart(
    val onClose: () -> Unit,
    val onManualPayload: (BondedDevice) -> Unit,
    val prefillPayload: String,
    val message: String,
    val onMessageShown: () -> Unit,
    val boundName: String,
    val onClearBound: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        force: Int,
    ) {
        // The arguments are passed by name, so reordering the constructor's fields cannot send a
        // value to the wrong parameter.
        restartScanFallbackScreen(
            onClose = onClose,
            onManualPayload = onManualPayload,
            prefillPayload = prefillPayload,
            message = message,
            onMessageShown = onMessageShown,
            boundName = boundName,
            onClearBound = onClearBound,
            changed = changed,
            defaults = defaults,
            composer = composer,
            force = force,
        )
    }
}
