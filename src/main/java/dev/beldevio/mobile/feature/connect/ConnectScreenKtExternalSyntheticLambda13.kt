/*
 * Holds the connect screen's callbacks, its texts and two integers, so they can be passed around
 * as one function of a Composer and an Int. Each call hands every held value, unchanged, to
 * connectScreenLambda13, along with the composer and value it was given.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.runtime.Composer

class ConnectScreenKtExternalSyntheticLambda13(
    val onAction: () -> Unit,
    val onSelect: (BondedDevice) -> Unit,
    val title: String,
    val subtitle: String,
    val onDismiss: () -> Unit,
    val label: String,
    val onConfirm: () -> Unit,
    val flags: Int,
    val extra: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        composer: Composer,
        value: Int,
    ) {
        // The arguments are passed by name, so reordering the constructor's fields cannot send a
        // value to the wrong parameter.
        connectScreenLambda13(
            onAction = onAction,
            onSelect = onSelect,
            title = title,
            subtitle = subtitle,
            onDismiss = onDismiss,
            label = label,
            onConfirm = onConfirm,
            flags = flags,
            extra = extra,
            composer = composer,
            value = value,
        )
    }
}
