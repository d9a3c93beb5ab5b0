/*
 * A lazy-list item that shows the conn_custom_rom_note string in faint text, coloured with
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
internal fun ConnectHint(tokens: RdTokens) {
    // The colour is fixed by the tokens passed in. The style is looked up from
    // LocalRdType.current each time this item composes.
    Text(
        text = stringResource(R.string.conn_custom_rom_note),
        style = LocalRdType.current.faint,
        color = tokens.text3,
    )
}
