/*
 * Renders a progress stream as Compose UI: a private row draws one diff line, and RoundStream
 * stacks round cards, loose chat bubbles and an optional folded label in one column. RoundStream
 * derives each round's key and open state through ActivityRounds. The caller owns the per-round
 * choices and expanded stages, and receives toggles through the callbacks.
 */
package dev.beldevio.mobile.feature.progress

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.domain.model.ActivityRound
import dev.beldevio.mobile.domain.model.ActivityRounds
import dev.beldevio.mobile.domain.model.DiffLine
import dev.beldevio.mobile.domain.model.DiffOp
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole

@Composable
private fun DiffLineRow(line: DiffLine) {
    val t = LocalRdTokens.current
    // Picks background and text colour together per op: ADD and DEL get a 10% tint of brand or
    // danger, and CTX stays transparent with secondary text.
    val (bg, fg) = when (line.op) {
        DiffOp.ADD -> brand.copy(alpha = 0.10f) to t.diffAdd
        DiffOp.DEL -> danger.copy(alpha = 0.10f) to t.diffDel
        DiffOp.CTX -> Color.Transparent to t.text2
    }
    Row(
        modifier = Modifier.fillMaxWidth().background(bg).padding(horizontal = 8.dp, vertical = 2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The marker sits in a fixed 14dp monospaced column, and CTX uses a space, so text starts
        // at the same x for every op.
        val mark = when (line.op) { DiffOp.ADD -> "+"; DiffOp.DEL -> "-"; DiffOp.CTX -> " " }
        Text(mark, color = fg, style = LocalRdType.current.mono, modifier = Modifier.width(14.dp))
        // Weight 1 gives the text all remaining width, so long lines wrap there instead of pushing
        // the marker.
        Text(line.text, color = fg, style = LocalRdType.current.mono, modifier = Modifier.weight(1f))
    }
}

/** Shows the activity rounds, then the loose chat bubbles, and a folded label when [folded] is set. */
@Composable
fun RoundStream(
    rounds: List<ActivityRound>,
    looseSay: List<SayBubble>,
    roundChoices: Map<String, Boolean>,
    onToggleRound: (String, Boolean) -> Unit,
    expandedStages: Set<String>,
    onToggleStage: (String) -> Unit,
    folded: Boolean,
    modifier: Modifier = Modifier,
) {
    // This is the round count, not the last index: with 3 rounds it is 3 while i runs 0..2.
    val last = rounds.size
    // Keys are computed once and read by position, so they must line up one-to-one with rounds.
    val keys = ActivityRounds.keysOf(rounds)
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        rounds.forEachIndexed { i, round ->
            val key = keys[i]
            val open = ActivityRounds.roundOpen(key, i, last, roundChoices)
            // The toggle sends the open value from this composition, so the handler gets the state
            // before the flip.
            RoundCard(round, i, last, open,
                { onToggleRound(key, open) },
                expandedStages, onToggleStage)
        }
        // Loose bubbles always render after every round, picked by role.
        looseSay.forEach { b -> when (b.role) { SayRole.USER -> UserBubble(b.text, b.image, 0); SayRole.ASSISTANT -> AssistantBubble(b) } }
        if (folded) SectionLabel(stringResource(R.string.progress_folded))
    }
}
