/*
 * Draws one rounded, clickable device row in the drawer: a leading glyph, a title with an optional
 * subtitle, then a trailing marker. Colours come from the theme tokens and the tone; anything
 * other than ONLINE or WARN, null included, falls back to muted theme colours.
 */
package dev.beldevio.mobile.feature.drawer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.StatusDot
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.state.DeviceTone

// One device entry in the drawer: the local assistant row ends in a chevron,
// other devices end in a status dot coloured by their tone.
@Composable
private fun DeviceRow(
 isAssistant: Boolean,
 title: String,
 sub: String?,
 tone: DeviceTone?,
 onClick: () -> Unit,
) {
 val t = LocalRdTokens.current
 val ty = LocalRdType.current
 // Only ONLINE counts as online; a null tone is treated like any offline tone.
 val online = tone == DeviceTone.ONLINE
 // Worked out for every row but read only in the non-assistant branch below.
 val dotColor = when (tone) {
  DeviceTone.ONLINE -> brand
  DeviceTone.WARN -> amber
  else -> t.text3
 }
 // The first padding sits outside the clip and background, so the 12dp gap stays untinted. The
 // inner padding comes after clickable, so the whole rounded area responds to taps.
 Row(
  Modifier
   .fillMaxWidth()
   .padding(top = 12.dp)
   .clip(RoundedCornerShape(14.dp))
   .background(if (online) brand.copy(alpha = 0.10f) else t.surface3)
   .clickable(onClick = onClick)
   .padding(horizontal = 12.dp, vertical = 11.dp),
  horizontalArrangement = Arrangement.spacedBy(10.dp),
  verticalAlignment = Alignment.CenterVertically,
 ) {
  val icon = if (isAssistant) RdIcon.Chat else RdIcon.Laptop
  // Non-assistant rows reuse the nav_connect string as their accessibility description.
  val desc = stringResource(if (isAssistant) R.string.drawer_local_assistant_desc else R.string.nav_connect)
  // The assistant glyph is always brand2, even when its tone is not online.
  RdGlyph(icon, if (online || isAssistant) brand2 else t.text2, desc, Modifier.size(17.dp))
  Column(Modifier.weight(1f)) {
   Text(title, color = t.text, style = ty.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
   // When sub is null, no second line is drawn and the row holds only the title.
   sub?.let { Text(it, color = if (online) brand2 else t.text3, style = ty.faint, maxLines = 1, overflow = TextOverflow.Ellipsis) }
  }
  if (isAssistant) {
   RdGlyph(RdIcon.Chevron, t.text3, Modifier.size(13.dp))
  } else {
   StatusDot(dotColor, live = true)
  }
 }
}
