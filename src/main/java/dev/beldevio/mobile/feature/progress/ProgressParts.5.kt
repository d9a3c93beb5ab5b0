/*
 * Draws one activity stage as a tappable rounded card. The background and border turn amber when
 * stage.live is set. Below the header, an optional counts row appears, and when expanded the
 * stage's steps follow, each drawn by StepRow. The caller owns the expansion state: a tap only
 * calls onToggle, so the step list appears or disappears only once the caller passes back a new
 * expanded value. The title and the command and failure counts come from ActivityRounds.headline,
 * while the file and line counts come from stage.diff.
 */
package dev.beldevio.mobile.feature.progress

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.ChevronMark
import dev.beldevio.mobile.components.formatElapsedLabel
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.domain.model.ActivityRounds
import dev.beldevio.mobile.domain.model.ActivityStage

// One stage: its header, its diff and command counts, and the list of its steps when expanded.
@Composable
fun StageBlock(
  stage: ActivityStage,
  expanded: Boolean,
  onToggle: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val t = LocalRdTokens.current
  // Computed once per composition and shared by the title text, the hasDiff test and both count
  // labels below.
  val headline = ActivityRounds.headline(stage)
  val shape = RoundedCornerShape(13.dp)
  // Clipping comes before the background and border so both follow the 13dp rounded corners.
  // Because clickable sits on the outer Column, taps on the counts row also reach onToggle.
  Column(
    modifier
      .fillMaxWidth()
      .clip(shape)
      .background(if (stage.live) amber.copy(alpha = 0.08f) else t.surface2)
      .border(1.dp, if (stage.live) amber.copy(alpha = 0.40f) else t.line, shape)
      .clickable(onClick = onToggle),
  ) {
    // ---- Stage header
    Row(
      Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // A live stage shows a solid 8dp amber dot, and any other stage shows a 14dp check in
      // brand2.
      if (stage.live) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(amber))
      } else {
        RdGlyph(RdIcon.Check, color = brand2, modifier = Modifier.size(14.dp), stroke = 2.2f)
      }
      // The weight(1f) modifier gives the title all leftover width, so a long title ellipsizes
      // instead of pushing the elapsed label and chevron out of the row.
      Text(
        headline.title,
        style = LocalRdType.current.caption.copy(fontWeight = FontWeight.SemiBold),
        color = t.text2,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f),
      )
      // Elapsed time is shown only once it reaches a full second.
      if (stage.elapsedMs >= 1_000) {
        Text(
          formatElapsedLabel(stringResource(R.string.metric_elapsed), stage.elapsedMs),
          style = LocalRdType.current.faint,
          color = t.text3,
        )
      }
      ChevronMark(expanded, t.text3, 13.dp)
    }

    // ---- Diff, command and failure counts
    val diff = stage.diff
    // Any nonzero count makes the row appear. For example, a null diff with 2 commands shows only
    // the commands label.
    val hasDiff =
      (diff != null && (diff.files > 0 || diff.added > 0 || diff.deleted > 0)) ||
        headline.commands > 0 ||
        headline.failed > 0
    if (hasDiff) {
      Row(
        Modifier.fillMaxWidth().padding(start = 34.dp, end = 12.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
      ) {
        // Added and deleted counts appear only inside this block, so a diff with files = 0 and
        // added = 5 shows no line counts.
        diff?.takeIf { it.files > 0 }?.let { d ->
          Text(stringResource(R.string.p_files_count, d.files), style = LocalRdType.current.faint, color = t.text3)
          if (d.added > 0) Text(
            "+${d.added}",
            style = LocalRdType.current.faint,
            color = brand2,
          )
          if (d.deleted > 0) Text(
            "\u2212${d.deleted}",
            style = LocalRdType.current.faint,
            color = danger,
          )
        }
        if (headline.commands > 0) {
          Text(
            stringResource(R.string.p_commands_run, headline.commands),
            style = LocalRdType.current.faint,
            color = t.text3,
          )
        }
        if (headline.failed > 0) {
          Text(
            stringResource(R.string.p_failures_count, headline.failed),
            style = LocalRdType.current.faint,
            color = danger,
          )
        }
      }
    }

    // ---- Steps (expanded)
    if (expanded) {
      Column(
        Modifier.padding(start = 13.dp, end = 13.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        // Steps render in list order, and an empty list leaves only the padded, empty column.
        stage.steps.forEach { StepRow(it) }
      }
    }
  }
}
