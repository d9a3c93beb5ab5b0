/*
 * Draws the local-session section of a navigation drawer as a scrolling column with a heading, one
 * row per session from localRowsToDraw, and a message when no rows remain. A long press swaps a
 * row for an action row that carries its own draft title. Delete, rename and cancel all clear that
 * selection, and the caller's callbacks receive the session id. Selection and draft state live
 * only in this pane, while the active session comes from the caller.
 */
package dev.beldevio.mobile.feature.drawer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.domain.repo.LocalSessionHead

@Composable
private fun LocalPane(
    sessions: List<LocalSessionHead>,
    activeId: String?,
    query: String,
    onSelect: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
) {
    val tokens = LocalRdTokens.current
    val typography = LocalRdType.current
    // Read once per composition, so row selection and subtitles share one timestamp, which only
    // changes when the pane recomposes.
    val now = System.currentTimeMillis()
    val rows = localRowsToDraw(sessions, query, now)
    // 选中的行显示删除/重命名操作行
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Seeded with the row's title on long press and passed unchanged to onRename, with no trimming
    // or empty check here.
    var draft by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    // The column scrolls because the row count is unbounded, and imePadding adds room for the
    // keyboard while the rename field is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.drawer_local_section),
            color = tokens.text3,
            style = typography.caption.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.padding(start = 4.dp, top = 14.dp, end = 0.dp, bottom = 4.dp),
        )
        rows.forEach { row ->
            if (selectedId == row.id) {
                LocalSessionActionRow(
                    draft = draft,
                    editing = editing,
                    onDraftChange = { draft = it },
                    onEdit = { editing = true },
                    onDelete = {
                        onDelete(row.id)
                        selectedId = null
                        editing = false
                    },
                    onRename = {
                        onRename(row.id, draft)
                        selectedId = null
                        editing = false
                    },
                    onCancel = {
                        selectedId = null
                        editing = false
                    },
                )
            } else {
                // The resource id and its one format argument both come from the row and the same
                // now.
                val (resId, arg) = localSubtitleRes(row, now)
                LocalSessionRow(
                    title = localTitleOf(row),
                    subtitle = stringResource(resId, arg),
                    selected = row.id == activeId,
                    onClick = { onSelect(row.id) },
                    onLongClick = {
                        selectedId = row.id
                        draft = localTitleOf(row)
                        editing = false
                    },
                )
            }
        }
        if (rows.isEmpty()) {
            // The message kind depends only on the query, and the not-found text shows the query
            // trimmed.
            val text = when (localEmptyKind(query)) {
                LocalEmptyKind.NO_RECORDS -> stringResource(R.string.drawer_local_no_records)
                LocalEmptyKind.NOT_FOUND -> stringResource(R.string.drawer_local_not_found, query.trim())
            }
            Text(
                text = text,
                color = tokens.text3,
                style = typography.caption,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            )
        }
    }
}
