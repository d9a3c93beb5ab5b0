/*
 * Shows an inline editor for a local session: a single-line text field that takes focus when it
 * appears, above a row with save, cancel and a two-step delete action. The composable keeps no
 * state of its own. The caller owns text and confirming, and this code only reports edits and taps
 * through the callbacks, so the field and the delete label change only when the caller updates
 * those values.
 */
package dev.beldevio.mobile.feature.drawer

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.brand2

@Composable
private fun LocalSessionActionRow(
    text: String,
    confirming: Boolean,
    onTextChange: (String) -> Unit,
    onDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // remember keeps one FocusRequester across recompositions, so the instance attached to the
    // field is the same one asked for focus.
    val focusRequester = remember { FocusRequester() }
    // A Unit key makes this effect run once, when the row enters composition, so focus is
    // requested on first display only and not again on each keystroke.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tokens.surface3)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            singleLine = true,
            textStyle = type.caption.copy(color = tokens.text),
            cursorBrush = SolidColor(brand2),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onSave() }),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
        )
        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionChip(stringResource(R.string.drawer_save), onClick = onSave)
            ActionChip(stringResource(R.string.drawer_cancel), onClick = onCancel)
            // The weighted spacer takes up the leftover width, which pushes the delete chip to the
            // right end of the row.
            Spacer(Modifier.weight(1f))
            ActionChip(
                label = stringResource(if (confirming) R.string.drawer_delete_confirm else R.string.drawer_delete),
                confirming = confirming,
                onClick = { if (confirming) onConfirmDelete() else onDelete() },
            )
        }
    }
}
