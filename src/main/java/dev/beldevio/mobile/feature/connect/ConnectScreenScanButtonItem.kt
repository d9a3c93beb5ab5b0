/*
 * A full-width button item for the lazy list. Its label depends on whether a connection is already
 * established, and every click calls onScan whatever the label says.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.state.ConnectUiState

@Composable
internal fun ScanSection(state: ConnectUiState, onScan: () -> Unit) {
    // The final true fills RdButton's fourth parameter by position. Kotlin accepts this only
    // because text, onClick and modifier sit in their declared positions, so reordering them
    // would break compilation.
    RdButton(
        label =
            stringResource(
                if (state.connection is ConnectionState.Connected) {
                    // Used only when state.connection is a ConnectionState.Connected. The
                    // is-check matches that type and any of its subtypes.
                    R.string.conn_scan_switch
                } else {
                    // Every other connection value, whatever its ConnectionState type, gets
                    // this label.
                    R.string.conn_scan_connect
                },
            ),
        onClick = onScan,
        modifier = Modifier.fillMaxWidth(),
        true,
    )
}
