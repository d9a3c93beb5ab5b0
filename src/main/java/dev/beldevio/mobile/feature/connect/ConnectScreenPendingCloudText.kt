/*
 * A lazy-list item that shows the conn_cloud_pending string in faint text, coloured with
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
internal fun RoutesFooter(tokens: RdTokens) {
    // stringResource resolves the text during composition. The faint style comes from the
    // nearest LocalRdType provider above this item, and only the colour comes from the
    // captured tokens.
    Text(
        text = stringResource(R.string.conn_cloud_pending),
        style = LocalRdType.current.faint,
        color = tokens.text3,
    )
}
