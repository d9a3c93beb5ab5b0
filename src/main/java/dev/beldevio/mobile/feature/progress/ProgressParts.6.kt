/*
 * Renders a CodeDiff as one vertical Compose column, taking colours and text styles from the
 * design-system composition locals supplied by the surrounding theme.
 */
package dev.beldevio.mobile.feature.progress

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.domain.model.CodeDiff

// Draws the diff view: a caption when the diff is oversize, then each changed file with its
// added and deleted counts and every hunk line.
@Composable
fun DiffView(diff: CodeDiff, modifier: Modifier = Modifier) {
    val c = LocalRdTokens.current
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The caption is only a notice; every entry in diff.files is still drawn below it.
        if (diff.oversize) {
            Text(stringResource(R.string.p_diff_oversize), color = amber, style = LocalRdType.current.caption)
        }
        for (file in diff.files) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Weight 1f gives the path all width left after the two counts, so the counts stay
                // at the right edge and a long path gets less room instead of pushing them out.
                Text(file.path, modifier = Modifier.weight(1f), color = c.text, style = LocalRdType.current.mono)
                Text("+${file.added}", color = brand2, style = LocalRdType.current.faint)
                // The prefix is a Unicode minus sign, not a hyphen.
                Text("−${file.deleted}", color = danger, style = LocalRdType.current.faint)
            }
            // Hunks are flattened with no separator or header, so a file's hunks appear as one
            // continuous run of lines under its row.
            for (hunk in file.hunks) for (line in hunk.lines) {
                DiffLineRow(line)
            }
        }
    }
}
