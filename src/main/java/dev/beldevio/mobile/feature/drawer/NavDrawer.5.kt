/*
 * Draws a drawer search row: a rounded text field with a search glyph, a placeholder and a clear
 * button, plus a square button for creating something new. The query is hoisted, so the caller
 * owns the text and receives every edit through onQueryChange. Only focus is kept locally, and it
 * drives the field's border and glyph tint.
 */
package dev.beldevio.mobile.feature.drawer

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2

/**
 * The field shows whatever query the caller passes, so the caller must write each onQueryChange
 * value back into its state or typing will have no visible effect.
 */
@Composable
private fun DrawerSearch(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    onNewClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current
    // One remembered FocusRequester is shared by the text field and the tap overlay, so both refer
    // to the same input across recompositions.
    val focusRequester = remember { FocusRequester() }
    // Starts false and is updated from the field's onFocusEvent, so focus styling follows the real
    // input focus.
    var focused by remember { mutableStateOf(false) }
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) gives the field all the width left after the 40dp new button and the 8dp gap.
        // The border stays 1dp wide and is only recoloured, so focusing never changes the size.
        Row(
            Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(16.dp)).background(t.surface3)
                .border(1.dp, if (focused) brand.copy(alpha = .45f) else Color.Transparent, RoundedCornerShape(16.dp))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            RdGlyph(RdIcon.Search, if (focused) brand2 else t.text3, Modifier.size(15.dp))
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn beneath the text field in the same Box and only while
                // the query is empty, so it never overlaps typed text.
                if (query.isEmpty()) Text(placeholder, color = t.text3, maxLines = 1, style = ty.caption)
                BasicTextField(
                    value = query, onValueChange = onQueryChange, singleLine = true,
                    textStyle = ty.caption.copy(color = t.text), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                        .onFocusEvent { focused = it.isFocused },
                )
                // The overlay is declared after the field, so it sits on top and catches taps.
                // matchParentSize fits it to the Box without affecting measurement. It is removed
                // once text exists, so taps then reach the field for cursor placement.
                if (query.isEmpty()) {
                    // Tapping anywhere over the empty field focuses the input.
                    val searchLabel = stringResource(R.string.drawer_search_action)
                    Box(
                        Modifier.matchParentSize().clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClickLabel = searchLabel,
                        ) { focusRequester.requestFocus() },
                    )
                }
            }
            // Clearing sends an empty string through onQueryChange, which brings back the
            // placeholder and the tap overlay.
            if (query.isNotEmpty()) {
                val clearLabel = stringResource(R.string.drawer_clear_search)
                Box(Modifier.size(20.dp).clip(CircleShape).clickable(onClickLabel = clearLabel) { onQueryChange("") }) {
                    RdGlyph(RdIcon.Close, t.text3, Modifier.size(11.dp).align(Alignment.Center))
                }
            }
        }
        // The 40dp size matches the search field's height, so both controls line up in the row.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(t.surface3)
                .clickable(onClickLabel = stringResource(R.string.drawer_new), onClick = onNewClick),
            contentAlignment = Alignment.Center,
        ) { RdGlyph(RdIcon.NewNote, t.text, stringResource(R.string.drawer_new), Modifier.size(21.dp)) }
    }
}
