/*
 * A lazy-list item that shows the conn_scan_explain string in the caption style, coloured with
 * tokens.text3.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.designsystem.RdTokens
import dev.beldevio.mobile.designsystem.LocalRdType

@Composable
internal fun PairingSteps(tokens: RdTokens) {
    // This item uses the caption style, not the faint style the other note items use. Both are
    // read from LocalRdType.current, so the nearest provider decides the final typography.
    Text(
        text = stringResource(R.string.conn_scan_explain),
        style = LocalRdType.current.caption,
        color = tokens.text3,
    )
}
