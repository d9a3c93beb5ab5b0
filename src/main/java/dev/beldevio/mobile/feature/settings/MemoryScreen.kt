/*
 * Draws the memory settings screen from a single MemoryUiState, and passes every user action out
 * through callbacks, so the caller owns all state changes. When state.editing is non-null the
 * screen shows only the editor form. Otherwise it shows an explanation followed by a loading
 * skeleton, an empty state, or one card per row. Deleting takes two steps: a card arms itself
 * through onAskDelete with its row id, and the caller is expected to reflect that back as
 * state.pendingDelete. onConfirmDelete carries no id, so the caller must remember which row is
 * armed. Text edits return a new draft through onDraftChange, while kind changes go separately
 * through onPickKind.
 */
package dev.beldevio.mobile.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.MemoryKind
import dev.beldevio.mobile.components.EmptyState
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.LiveChip
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.components.SkeletonList
import dev.beldevio.mobile.components.TwoStepActionButton
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.state.MemoryDraft
import dev.beldevio.mobile.state.MemoryRow
import dev.beldevio.mobile.state.MemoryUiState

/**
 * The memory list: what the companion remembers. Users can see, add, edit and forget
 * every entry.
 */
@Composable
fun MemoryScreen(
    state: MemoryUiState,
    onStartAdd: () -> Unit,
    onStartEdit: (String) -> Unit,
    onDraftChange: (MemoryDraft) -> Unit,
    onPickKind: (MemoryKind) -> Unit,
    onSaveDraft: () -> Unit,
    onCancelEdit: () -> Unit,
    onAskDelete: (String) -> Unit,
    onCancelDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    onDismissNote: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colours come from the theme tokens and text styles from the type scale, both read from
    // composition locals, so the screen follows whatever theme is provided above it.
    val t = LocalRdTokens.current
    val type = LocalRdType.current
    // The top bar sits outside the scrolling area, so it stays fixed while the content below
    // scrolls.
    Column(modifier = modifier.fillMaxSize()) {
        // category:nav
        RdTopBar(title = stringResource(R.string.settings_memory), onBack = onBack)
        // weight(1f) comes before verticalScroll, so the scroll region is limited to the height
        // left under the top bar. The padding comes after verticalScroll, so it is applied inside
        // the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The note banner appears above both the editor and the list whenever state.note is
            // set, and it stays until the caller clears it in response to onDismissNote.
            state.note?.let { note -> InfoBanner(text = note, onDismiss = onDismissNote) }

            // A non-null draft replaces the whole list view with the form, and draft.isNew picks
            // the heading: add for a new entry, edit for an existing one.
            val draft = state.editing
            if (draft != null) {
                // category:eyebrow
                SectionLabel(
                    if (draft.isNew) stringResource(R.string.memory_add_one)
                    else stringResource(R.string.memory_edit_section),
                )
                MemoryEditor(
                    draft = draft,
                    onDraftChange = onDraftChange,
                    onPickKind = onPickKind,
                    onSave = onSaveDraft,
                    onCancelEdit = onCancelEdit,
                )
            } else {
                // category:eyebrow
                SectionLabel(stringResource(R.string.memory_how_section))
                // category:caption — how memory works
                Text(
                    text = stringResource(R.string.memory_how_body),
                    style = type.caption,
                    color = t.text2,
                    lineHeight = type.caption.fontSize * 1.7f,
                )
                // The branches are checked in order, so loading wins even when rows is empty, and
                // the empty state appears only after loading has finished with no rows.
                when {
                    state.loading -> SkeletonList(count = 2)
                    state.rows.isEmpty() -> EmptyState(
                        icon = RdIcon.Inbox,
                        title = stringResource(R.string.memory_empty_title),
                        body = stringResource(R.string.memory_empty_body),
                        actionLabel = stringResource(R.string.memory_add_one),
                        onAction = onStartAdd,
                    )
                    else -> state.rows.forEach { row ->
                        MemoryRowCard(
                            row = row,
                            isPendingDelete = state.pendingDelete == row.id,
                            onEdit = { onStartEdit(row.id) },
                            onAskDelete = { onAskDelete(row.id) },
                            onCancelDelete = onCancelDelete,
                            onConfirmDelete = onConfirmDelete,
                        )
                    }
                }
                // This footer is skipped while loading and when the list is empty, because the
                // empty state already offers its own add action. The warning appears at 20 rows or
                // more (20 shows it, 19 does not), and the same 20 is passed as the message's
                // format argument.
                if (!state.loading && state.rows.isNotEmpty()) {
                    // Warn once the list has reached 20 memories.
                    if (state.rows.size >= 20) {
                        // category:caption, warn
                        Text(
                            text = stringResource(R.string.memory_full, 20),
                            style = type.caption,
                            color = amber,
                        )
                    }
                    RdButton(
                        label = stringResource(R.string.memory_add_one),
                        onClick = onStartAdd,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Bottom spacing inside the scroll, so the last control does not sit flush against
                // the screen edge.
                Spacer(Modifier.size(16.dp))
            }
        }
    }
}

/**
 * One memory as a card. A tap anywhere on it calls onEdit, and isPendingDelete switches the forget
 * button to its confirm state and shows an extra note.
 */
@Composable
private fun MemoryRowCard(
    row: MemoryRow,
    isPendingDelete: Boolean,
    onEdit: () -> Unit,
    onAskDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    val t = LocalRdTokens.current
    val type = LocalRdType.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(t.surface2)
            .border(1.dp, t.line, RoundedCornerShape(14.dp))
            // Tapping the card opens the editor; deleting goes through the separate
            // two-step button below.
            .clickable(onClickLabel = stringResource(R.string.memory_edit_section), onClick = onEdit)
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Header row: the kind chip keeps its natural width, the age text takes the remaining
        // width through weight(1f) and aligns to the end, and the chevron stays at the far right.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // category:tiny-meta kind pill
            LiveChip(label = memoryKindLabel(row.kind), color = brand2)
            // row.age is used as a pair: the first value is a string resource id and the second is
            // its format argument.
            Text(
                text = stringResource(row.age.first, row.age.second),
                // category:faint-meta, right-aligned
                modifier = Modifier.weight(1f),
                style = type.faint,
                color = t.text3,
                textAlign = TextAlign.End,
            )
            // The chevron only hints that tapping the card opens the editor, and it has no click
            // handler of its own.
            RdGlyph(RdIcon.Chevron, tint = t.text3, modifier = Modifier.size(13.dp))
        }
        // category:body — the memory itself
        Text(
            text = row.text,
            style = type.body,
            color = t.text,
            lineHeight = type.body.fontSize * 1.6f,
        )
        // The source line is drawn only when the row has a source, and nothing takes its place
        // when it does not.
        row.source?.let { source ->
            // category:faint-meta
            Text(
                text = stringResource(R.string.memory_source, source),
                style = type.faint,
                color = t.text3,
            )
        }
        // Removing a memory takes two steps: arm first, then confirm.
        TwoStepActionButton(
            label = stringResource(R.string.memory_forget),
            confirmLabel = stringResource(R.string.memory_forget_confirm),
            onConfirm = onConfirmDelete,
            armed = isPendingDelete,
            onArm = onAskDelete,
            onCancel = onCancelDelete,
        )
        // This explanation is shown only while this card is the armed one, meaning its id matches
        // state.pendingDelete.
        if (isPendingDelete) {
            // category:faint-meta, tertiary
            Text(
                text = stringResource(R.string.memory_forget_note),
                style = type.faint,
                color = t.text3,
            )
        }
    }
}

/**
 * The add / edit form for a single memory.
 */
@Composable
private fun MemoryEditor(
    draft: dev.beldevio.mobile.state.MemoryDraft,
    onDraftChange: (dev.beldevio.mobile.state.MemoryDraft) -> Unit,
    onPickKind: (MemoryKind) -> Unit,
    onSave: () -> Unit,
    onCancelEdit: () -> Unit,
) {
    val t = LocalRdTokens.current
    val type = LocalRdType.current
    // The count uses the trimmed text, so surrounding spaces are not counted: "  cat  " counts as
    // 3. The counter only changes colour; saving goes straight to onSave.
    val len = draft.text.trim().length
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(t.surface2)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // One chip per memory kind.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips follow the declaration order of MemoryKind.entries, and exactly one chip is
            // marked selected, the one equal to draft.kind.
            MemoryKind.entries.forEach { kind ->
                KindChip(kind = kind, selected = kind == draft.kind, onClick = { onPickKind(kind) })
            }
        }
        // The field shows draft.text and sends each edit out as a copy of the draft. Typing
        // therefore has no visible effect unless the caller stores that copy and passes it back as
        // state.editing.
        OutlinedTextField(
            value = draft.text,
            onValueChange = { onDraftChange(draft.copy(text = it)) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = type.body,
            label = { Text(text = stringResource(R.string.memory_field_label)) },
            placeholder = {
                Text(text = stringResource(R.string.memory_field_placeholder), color = t.text3)
            },
            maxLines = 5,
            minLines = 3,
        )
        // category:faint-meta — character counter, amber past 120
        Text(
            text = stringResource(R.string.memory_field_counter, len, 120),
            style = type.faint,
            color = if (len > 120) amber else t.text3,
            lineHeight = type.faint.fontSize * 1.6f,
        )
        // Cancel and Save split the row width equally because each has weight(1f), and only Save
        // is styled as primary.
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            RdButton(
                label = stringResource(R.string.drawer_cancel),
                onClick = onCancelEdit,
                modifier = Modifier.weight(1f),
            )
            RdButton(
                label = stringResource(R.string.memory_save),
                onClick = onSave,
                modifier = Modifier.weight(1f),
                primary = true,
            )
        }
        // category:faint-meta
        Text(
            text = stringResource(R.string.memory_secret_note),
            style = type.faint,
            color = t.text3,
            lineHeight = type.faint.fontSize * 1.7f,
        )
    }
}

// A kind chip; the selected one is tinted with brand2.
@Composable
private fun KindChip(kind: MemoryKind, selected: Boolean, onClick: () -> Unit) {
    // The 999.dp corner radius makes a fully rounded pill. When selected, the chip uses the strong
    // body style, brand2 text, a brand2 fill at 12% alpha and a brand2 border at 45% alpha.
    // Otherwise it uses text2 on surface3 with the normal line colour.
    val t = LocalRdTokens.current
    val type = LocalRdType.current
    Text(
        text = memoryKindLabel(kind),
        // category:body-strong, brand2 tint when selected
        style = if (selected) type.bodyStrong else type.body,
        color = if (selected) brand2 else t.text2,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (selected) brand2.copy(alpha = 0.12f) else t.surface3)
            .border(1.dp, if (selected) brand2.copy(alpha = 0.45f) else t.line, RoundedCornerShape(999.dp))
            .clickable(
                onClickLabel = stringResource(R.string.memory_kind_pick, memoryKindLabel(kind)),
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

/**
 * The label lookup is composable because it calls stringResource. The when is used as an
 * expression over the enum, so it must cover every kind: a new MemoryKind without a label here
 * will not compile.
 */
@Composable
private fun memoryKindLabel(kind: MemoryKind): String = stringResource(
    when (kind) {
        MemoryKind.PREFERENCE -> R.string.memory_kind_preference
        MemoryKind.FACT -> R.string.memory_kind_fact
        MemoryKind.LESSON -> R.string.memory_kind_lesson
    },
)
