/*
 * Renders the automations screen as a scrolling column of banners, then the rule list or an empty
 * state, then either the action buttons or an inline form for a new rule. RulesScreen owns two
 * pieces of UI state: whether the form is open, and which row, if any, is waiting for delete
 * confirmation. It turns gestures into calls on its callbacks, while all rule data arrives through
 * RulesUiState. RuleRowCard draws one rule and swaps its trash button for a cancel/confirm pair
 * while that rule is pending deletion. NewRuleForm keeps every draft field in its own remembered
 * state and builds a RuleForm only when Create is pressed, and the label helpers map each enum
 * value to a string resource.
 */
package dev.beldevio.mobile.feature.automations

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.ActionKind
import dev.beldevio.mobile.agent.ChargeSide
import dev.beldevio.mobile.agent.RuleForm
import dev.beldevio.mobile.agent.TriggerKind
import dev.beldevio.mobile.agent.ruleBookNote
import dev.beldevio.mobile.components.EmptyState
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.components.RowCard
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.state.RuleRow
import dev.beldevio.mobile.state.RulesUiState

/**
 * Automations — lists rules, lets the user toggle and delete them, and offers
 * a form to create a new one that reacts to notifications, charging events,
 * or the clock.
 *
 * The create form keeps its draft in local Compose state; only the finished
 * [RuleForm] is handed to [onCreate].
 */
@Composable
fun RulesScreen(
    state: RulesUiState,
    notifyPermission: Boolean,
    onCreate: (RuleForm) -> Unit,
    onToggle: (id: Int, enabled: Boolean) -> Unit,
    onDelete: (id: Int) -> Unit,
    onDismissNote: () -> Unit,
    onOpenNotifSettings: () -> Unit,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both flags live only in this composition. Because NewRuleForm is composed only while
    // showNewForm is true, closing the form drops its remembered draft, so reopening it always
    // starts blank.
    var showNewForm by remember { mutableStateOf(false) }
    // Holds at most one row id, so asking to delete a second row replaces the pending confirmation
    // on the first; null means no row is confirming.
    var confirmingDeleteId by remember { mutableStateOf<Int?>(null) }

    Column(modifier = modifier.fillMaxSize()) {
        RdTopBar(title = stringResource(R.string.rules_title), onBack = onBack)

        // weight(1f) gives this column all the height left under the top bar, so only the content
        // scrolls and the top bar stays in place.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Spacer(Modifier.size(2.dp))

            // The note banner shows only while state.note is non-null; hiding it is up to the
            // caller, through onDismissNote and a new state.
            state.note?.let { note ->
                val tokens = LocalRdTokens.current
                InfoBanner(text = note, color = tokens.infoBlue, onDismiss = onDismissNote)
            }
            // Summary of rules that were skipped or couldn't be read, if any.
            ruleBookNote(state.skipped, state.unreadable)?.let { text ->
                InfoBanner(text = text, color = amber)
            }
            // Nudge toward notification access while it is off.
            if (!notifyPermission) {
                InfoBanner(
                    text = stringResource(R.string.rules_notify_perm_banner),
                    color = amber,
                    actionLabel = stringResource(R.string.rules_notify_perm_action),
                    onAction = onOpenNotifSettings,
                )
            }

            // With no rows, the empty state's action opens the same form as the New button below,
            // which is also shown when the form is closed, so a first rule can be started from
            // either place.
            if (state.rows.isEmpty()) {
                EmptyState(
                    icon = RdIcon.Activity,
                    title = stringResource(R.string.rules_empty_title),
                    body = stringResource(R.string.rules_empty_body),
                    actionLabel = stringResource(R.string.rules_empty_action),
                    onAction = { showNewForm = true },
                )
            } else {
                rowsLabel(state.rows.size)
                // Each card learns whether it is the one being confirmed by comparing its id with
                // confirmingDeleteId; with confirmingDeleteId = 7, only the row whose id is 7
                // shows cancel/confirm. Confirming clears the pending id before calling onDelete,
                // so if the row is still listed afterwards it comes back in its normal state.
                state.rows.forEach { row ->
                    RuleRowCard(
                        row = row,
                        confirmingDelete = confirmingDeleteId == row.id,
                        onToggle = { onToggle(row.id, it) },
                        onAskDelete = { confirmingDeleteId = row.id },
                        onCancelDelete = { confirmingDeleteId = null },
                        onConfirmDelete = {
                            confirmingDeleteId = null
                            onDelete(row.id)
                        },
                    )
                }
            }

            // While the form is open the New and Re-read buttons are hidden, so the form closes
            // only through Create or Cancel. Create hands the draft to onCreate first and then
            // closes the form, discarding the draft whatever the caller does with it.
            if (showNewForm) {
                SectionLabel(stringResource(R.string.rules_section_new))
                NewRuleForm(
                    onCreate = {
                        onCreate(it)
                        showNewForm = false
                    },
                    onCancel = { showNewForm = false },
                )
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                    // The New button is styled as primary only when there are no rules yet,
                    // matching the empty state's call to action.
                    RdButton(
                        label = stringResource(R.string.rules_new_button),
                        onClick = { showNewForm = true },
                        modifier = Modifier.weight(1f),
                        primary = state.rows.isEmpty(),
                    )
                    // Re-read only forwards to onRefresh; any new rows or note reach this screen
                    // through a later RulesUiState.
                    RdButton(
                        label = stringResource(R.string.rules_reread_button),
                        onClick = onRefresh,
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            Spacer(Modifier.size(8.dp))
        }
    }
}

/**
 * Passes count as the format argument of the section label string, so three rows format
 * rules_section_count with 3.
 */
@Composable
private fun rowsLabel(count: Int) {
    SectionLabel(stringResource(R.string.rules_section_count, count))
}

@Composable
private fun RuleRowCard(
    row: RuleRow,
    confirmingDelete: Boolean,
    onToggle: (Boolean) -> Unit,
    onAskDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // The card's content description is one of two strings chosen by row.enabled and is applied to
    // the whole RowCard.
    val rowDescription =
        stringResource(
            if (row.enabled) R.string.rules_row_off else R.string.rules_row_on,
        )
    RowCard(contentDescription = rowDescription) {
        // The icon tile changes with row.enabled: a light blue fill and blue glyph when enabled,
        // surface2 and text3 when not, so the state reads without looking at the switch.
        Box(
            modifier =
                Modifier
                    .size(36.dp)
                    .background(
                        if (row.enabled) tokens.infoBlue.copy(alpha = 0.14f) else tokens.surface2,
                        RoundedCornerShape(9.dp),
                    ),
            contentAlignment = Alignment.Center,
        ) {
            RdGlyph(
                icon = RdIcon.Activity,
                tint = if (row.enabled) tokens.infoBlue else tokens.text3,
                modifier = Modifier.size(18.dp),
            )
        }
        Spacer(Modifier.width(11.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = row.label,
                style = type.body.copy(fontWeight = FontWeight.SemiBold),
                color = tokens.text,
                maxLines = 2,
            )
            // Costly rules get the localized suffix appended after a middle dot, so a status of
            // "Active" becomes "Active · " followed by the suffix text; other rules show the
            // status alone.
            val meta =
                if (row.costly) {
                    row.status + " \u00B7 " + stringResource(R.string.rules_costly_suffix)
                } else {
                    row.status
                }
            Text(
                text = meta,
                style = type.caption,
                color = if (row.enabled) tokens.text2 else tokens.text3,
            )
            if (confirmingDelete) {
                // Asking to delete swaps in a cancel/confirm row.
                Row(
                    modifier = Modifier.padding(top = 7.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                ) {
                    // Cancel only clears the pending id held by RulesScreen; the delete button
                    // beside it clears the id and then deletes.
                    RdButton(
                        label = stringResource(R.string.drawer_cancel),
                        onClick = onCancelDelete,
                        modifier = Modifier.weight(1f),
                    )
                    RdButton(
                        label = stringResource(R.string.rules_delete),
                        onClick = onConfirmDelete,
                        modifier = Modifier.weight(1f),
                        danger = true,
                    )
                }
            }
        }
        if (!confirmingDelete) {
            // A glyph button so the delete control reads as an icon, not a bare word.
            GlyphTrash(onClick = onAskDelete)
            Spacer(Modifier.width(4.dp))
        }
        // The switch displays row.enabled and reports the requested value straight to onToggle, so
        // it moves only after the caller supplies an updated row.
        Switch(
            checked = row.enabled,
            onCheckedChange = onToggle,
        )
    }
}

/** The small danger-toned trash glyph button for deleting a rule row. */
@Composable
private fun GlyphTrash(
    onClick: () -> Unit,
) {
    val tokens = LocalRdTokens.current
    // clip comes before background and clickable, so both the fill and the click indication follow
    // the rounded 9.dp shape; the click label gives accessibility services a spoken name for the
    // action.
    Box(
        modifier =
            Modifier
                .size(38.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(tokens.surface2)
                .border(1.dp, tokens.line, RoundedCornerShape(9.dp))
                .clickable(onClickLabel = stringResource(R.string.rules_delete_this), onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        RdGlyph(icon = RdIcon.Trash, tint = tokens.danger, modifier = Modifier.size(16.dp))
    }
}

// ── The new-rule form ──────────────────────────────────────────────────────

@Composable
private fun NewRuleForm(
    onCreate: (RuleForm) -> Unit,
    onCancel: () -> Unit,
) {
    // Each draft field is remembered separately and is kept when the trigger or action kind
    // changes. For example, an app typed under NOTE is still there after switching to TIME and
    // back, and these hidden values are still passed in the RuleForm.
    var name by remember { mutableStateOf("") }
    // The form opens on a notification trigger, the plug side and the notify action. side keeps
    // its value even while the trigger is not CHARGE.
    var trigger by remember { mutableStateOf(TriggerKind.NOTE) }
    var app by remember { mutableStateOf("") }
    var keyword by remember { mutableStateOf("") }
    var side by remember { mutableStateOf(ChargeSide.PLUG) }
    var clock by remember { mutableStateOf("") }
    var action by remember { mutableStateOf(ActionKind.NOTIFY) }
    var text by remember { mutableStateOf("") }
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current

    RowCard {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(9.dp)) {
            Field(
                name,
                { name = it },
                stringResource(R.string.rules_name_label),
                stringResource(R.string.rules_name_hint),
            )

            SectionLabel(stringResource(R.string.rules_when_trigger))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per TriggerKind entry in declaration order; selecting a chip only
                // changes trigger, which re-runs the when below to swap in that trigger's inputs.
                TriggerKind.entries.forEach { kind ->
                    ChoiceChip(
                        label = triggerKindLabel(kind),
                        selected = trigger == kind,
                        onClick = { trigger = kind },
                    )
                }
            }
            // Only the chosen trigger's inputs are shown. The clock entry is free single-line
            // text, and nothing in this form parses or checks it.
            when (trigger) {
                TriggerKind.NOTE -> {
                    Field(
                        app,
                        { app = it },
                        stringResource(R.string.rules_app_label),
                        stringResource(R.string.rules_app_hint),
                    )
                    Field(
                        keyword,
                        { keyword = it },
                        stringResource(R.string.rules_keyword_label),
                        stringResource(R.string.rules_keyword_hint),
                    )
                }
                TriggerKind.CHARGE ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        ChargeSide.entries.forEach { s ->
                            ChoiceChip(
                                label = chargeSideLabel(s),
                                selected = side == s,
                                onClick = { side = s },
                            )
                        }
                    }
                TriggerKind.TIME ->
                    Field(
                        clock,
                        { clock = it },
                        stringResource(R.string.rules_clock_label),
                        stringResource(R.string.rules_clock_hint),
                    )
            }

            // The action chips work like the trigger chips: one per ActionKind entry, with only
            // action changing on click.
            SectionLabel(stringResource(R.string.rules_then_action))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ActionKind.entries.forEach { k ->
                    ChoiceChip(
                        label = actionKindLabel(k),
                        selected = action == k,
                        onClick = { action = k },
                    )
                }
            }
            // The text field's label and hint follow the chosen action: NOTIFY uses the notify
            // strings, and any other action uses the ask strings.
            Field(
                text,
                { text = it },
                stringResource(
                    if (action == ActionKind.NOTIFY) R.string.rules_action_text_notify_label else R.string.rules_action_text_ask_label,
                ),
                stringResource(
                    if (action == ActionKind.NOTIFY) R.string.rules_action_text_notify_hint else R.string.rules_action_text_ask_hint,
                ),
            )
            // Only an ASK action adds the faint explanatory note under the text field.
            if (action == ActionKind.ASK) {
                Text(
                    text = stringResource(R.string.rules_ask_costly_note),
                    style = type.faint,
                    color = tokens.text3,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                RdButton(label = stringResource(R.string.drawer_cancel), onClick = onCancel, modifier = Modifier.weight(1f))
                // RuleForm is built positionally from the current drafts. side is passed only for
                // CHARGE and is null otherwise, while name, app, keyword, clock and text go
                // through exactly as typed, possibly empty, whatever the trigger. For example, a
                // TIME rule with PLUG still selected yields side = null but keeps any app typed
                // earlier.
                RdButton(
                    label = stringResource(R.string.rules_create_button),
                    onClick = {
                        onCreate(
                            RuleForm(
                                name,
                                trigger,
                                app,
                                keyword,
                                if (trigger == TriggerKind.CHARGE) side else null,
                                clock,
                                action,
                                text,
                            ),
                        )
                    },
                    modifier = Modifier.weight(1f),
                    primary = true,
                )
            }
        }
    }
}

@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // A single-line outlined field that fills the width and is fully controlled by the caller
    // through value and onValueChange. The placeholder uses text3, so it reads fainter than
    // entered text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder, color = tokens.text3) },
        singleLine = true,
        textStyle = type.body,
    )
}

@Composable
private fun ChoiceChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // Selection shows through fill, border colour, text colour and weight together. clickable
    // comes after clip, background and border but before padding, so the whole padded chip is the
    // tap target. Its click label formats rules_choice_prefix with the chip's label.
    Box(
        modifier =
            Modifier
                .clip(RoundedCornerShape(9.dp))
                .background(if (selected) tokens.infoBlue.copy(alpha = 0.16f) else tokens.surface2)
                .border(
                    1.dp,
                    if (selected) tokens.infoBlue else tokens.line,
                    RoundedCornerShape(9.dp),
                ).clickable(
                    onClickLabel = stringResource(R.string.rules_choice_prefix, label),
                    onClick = onClick,
                ).padding(horizontal = 11.dp, vertical = 7.dp),
    ) {
        Text(
            text = label,
            style = type.caption.copy(fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal),
            color = if (selected) tokens.infoBlue else tokens.text2,
        )
    }
}

/**
 * Each label helper uses an exhaustive when expression over its enum, so a new enum entry will not
 * compile until it has a string here.
 */
@Composable
private fun triggerKindLabel(kind: TriggerKind): String =
    stringResource(
        when (kind) {
            TriggerKind.NOTE -> R.string.rules_trigger_note
            TriggerKind.CHARGE -> R.string.rules_trigger_charge
            TriggerKind.TIME -> R.string.rules_trigger_time
        },
    )

/**
 * Maps the two charge sides to their chip labels, used only by the CHARGE branch of NewRuleForm.
 */
@Composable
private fun chargeSideLabel(side: ChargeSide): String =
    stringResource(
        when (side) {
            ChargeSide.PLUG -> R.string.rules_side_plug
            ChargeSide.UNPLUG -> R.string.rules_side_unplug
        },
    )

/**
 * Gives the chip label for each action; NewRuleForm's text-field label and hint treat every action
 * other than NOTIFY as ASK.
 */
@Composable
private fun actionKindLabel(kind: ActionKind): String =
    stringResource(
        when (kind) {
            ActionKind.NOTIFY -> R.string.rules_action_notify
            ActionKind.ASK -> R.string.rules_action_ask
        },
    )
