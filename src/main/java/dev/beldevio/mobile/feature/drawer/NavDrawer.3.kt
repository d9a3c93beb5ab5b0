/*
 * Draws the drawer's search pane as one scrolling column. All sessions are filtered by the query,
 * the matches are grouped, and each group gets a header with its rows animated in and out below
 * it. Whether a group is open depends on the state's group choices and selected id. Header taps go
 * up as the group key, and row taps as the session id.
 */
package dev.beldevio.mobile.feature.drawer

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.SessionRow
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.feature.home.GroupHeader
import dev.beldevio.mobile.state.HomeUiState
import dev.beldevio.mobile.state.SessionGrouping

/** 远端搜索：跨全量会话列表搜索 */
@Composable
private fun RemotePane(
    state: HomeUiState,
    query: String,
    onOpenSession: (String) -> Unit,
    onGroupClick: (String) -> Unit,
) {
    val tk = LocalRdTokens.current
    val t = LocalRdType.current
    val results = SessionGrouping.search(state.sessions, query)
    // A query of only spaces counts as no query, so it shows neither the match count nor the
    // not-found text.
    val hasQuery = query.trim().isNotEmpty()
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The count line shows matches against all sessions, for example 3 and 20 when three of
        // twenty sessions match.
        if (hasQuery) {
            Text(
                stringResource(R.string.drawer_match_total, results.size, state.sessions.size),
                modifier = Modifier.padding(start = 2.dp, bottom = 2.dp),
                color = tk.text3,
                style = t.sectionLabel,
            )
        }
        // Shows the trimmed query, so a search for " foo " is echoed as foo.
        if (hasQuery && results.isEmpty()) {
            Text(
                stringResource(R.string.drawer_remote_not_found, query.trim()),
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp),
                color = tk.text3,
                style = t.caption,
            )
        }
        // Groups are built from the matches only, not from the full session list.
        val groups = SessionGrouping.group(results)
        for (g in groups) {
            // The selected id is passed in so that expansion can also take the open session into
            // account, not only the user's stored choices.
            val expanded = SessionGrouping.isExpanded(g, state.groupChoices, state.selectedId)
            // The lambda is remembered per callback and group, so the header gets the same
            // instance across recompositions until either changes.
            val toggle = remember(onGroupClick, g) { { onGroupClick(g.key) } }
            GroupHeader(group = g, expanded = expanded, onToggle = toggle, drawer = true)
            // The slide offset is a quarter of the content height, so 200 px of rows start 50 px
            // away. Exit runs shorter than enter.
            AnimatedVisibility(
                visible = expanded,
                enter =
                    fadeIn(tween(160)) +
                        slideInVertically(tween(210)) { it / 4 },
                exit =
                    fadeOut(tween(110)) +
                        slideOutVertically(tween(160)) { it / 4 },
            ) {
                Column {
                    for (s in g.sessions) {
                        val sub = SessionGrouping.subtitleOf(g, s)
                        val activeRow = state.selectedId == s.id
                        val rowModifier = Modifier.padding(start = 12.dp, bottom = 4.dp)
                        // This is remembered per callback and session, as is done for the group
                        // toggle.
                        val open = remember(onOpenSession, s) { { onOpenSession(s.id) } }
                        SessionRow(
                            session = s,
                            onClick = open,
                            modifier = rowModifier,
                            subtitle = sub,
                            selected = activeRow,
                            compact = true,
                        )
                    }
                }
            }
        }
        // This needs a blank query, so it never shows together with the not-found text.
        if (!hasQuery && state.sessions.isEmpty()) {
            Text(
                stringResource(R.string.drawer_remote_empty),
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 8.dp),
                color = tk.text3,
                style = t.caption,
            )
        }
    }
}
