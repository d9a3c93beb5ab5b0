/*
 * A lazy-list item that shows the conn_trusted_empty string in faint text, coloured with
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
internal fun TrustedEmptyNote(tokens: RdTokens) {
    // The string is looked up again on each composition, so it follows the current resources.
    // The item only shows text and has no click handling.
    Text(
        text = stringResource(R.string.conn_trusted_empty),
        style = LocalRdType.current.faint,
        color = tokens.text3,
    )
}
