/*
 * Renders the local-model settings screen, which switches between a list of saved model cards and
 * an editor for one draft, depending on whether `state.editing` is set. All data comes in through
 * `LocalModelUiState` and every user action goes out through a callback, so the screen holds no
 * state of its own beyond scroll positions. `ModelCard` draws one saved definition with radio,
 * status and a two-step delete. `ModelEditor` draws the draft's fields and reports each keystroke
 * as a full copied `ModelDraft`. Saving starts from the pinned footer as `onSave(false)` and can
 * be repeated as `onSave(true)` from the retry strip after a probe failure.
 */
package dev.beldevio.mobile.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.CardState
import dev.beldevio.mobile.agent.CardStatus
import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.agent.MODEL_PRESETS
import dev.beldevio.mobile.agent.ModelBilling
import dev.beldevio.mobile.agent.ModelPreset
import dev.beldevio.mobile.agent.currentPreset
import dev.beldevio.mobile.agent.modelCardStatus
import dev.beldevio.mobile.agent.presetHasPlan
import dev.beldevio.mobile.agent.presetHits
import dev.beldevio.mobile.components.ChoiceChip
import dev.beldevio.mobile.components.EmptyState
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.LiveChip
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.components.SkeletonList
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.state.LocalModelUiState
import dev.beldevio.mobile.state.ModelDraft

/**
 * Every callback only reports intent; the caller must feed the resulting changes back through a
 * new `state`, or the screen never changes. The `String` callbacks receive a card's `def.id`,
 * while `onConfirmDelete` and `onCancelDelete` take no id, so the caller must act on its own
 * `state.pendingDelete`.
 */
@Composable
fun LocalModelScreen(
    state: LocalModelUiState,
    onAdd: () -> Unit,
    onEdit: (String) -> Unit,
    onDraftChange: (ModelDraft) -> Unit,
    onPresetSelected: (ModelPreset?) -> Unit,
    onBillingChange: (ModelBilling) -> Unit,
    onModelSelected: (String) -> Unit,
    onDiscover: () -> Unit,
    onSave: (proceedAnyway: Boolean) -> Unit,
    onCancelEdit: () -> Unit,
    onActiveSelected: (String) -> Unit,
    onDelete: (String) -> Unit,
    onCancelDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    onDismissMessage: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `editing` is read once so that the title, the body and the footer all take the same branch
    // in a single composition.
    val typography = LocalRdType.current
    val editing = state.editing

    Column(modifier = modifier.fillMaxSize()) {
        // The title has three cases: the plain settings title when no draft is open, the "add"
        // title when the draft `isNew`, and the "edit" title otherwise.
        RdTopBar(
            title = if (editing == null) {
                stringResource(R.string.settings_local_model)
            } else if (editing.isNew) {
                stringResource(R.string.model_add)
            } else {
                stringResource(R.string.model_edit_title)
            },
            onBack = onBack,
        )

        // `weight(1f)` lets the scrolling body take only the height left after the top bar and the
        // footer, so the footer stays pinned at the bottom instead of scrolling away with the
        // fields.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The note banner sits above both the editor and the list, so a message survives the
            // switch between modes until `onDismissMessage` clears it.
            state.note?.let { InfoBanner(text = it, onDismiss = onDismissMessage) }

            if (editing != null) {
                // While a draft is open the card list is not composed at all, so no list action
                // can fire during editing.
                ModelEditor(
                    draft = editing,
                    catalog = state.catalog,
                    fetching = state.cataloging,
                    testBlocked = state.testBlocked,
                    onDraftChange = onDraftChange,
                    onPickPreset = onPresetSelected,
                    onPickBilling = onBillingChange,
                    onPickModel = onModelSelected,
                    onFetchCatalog = onDiscover,
                    onSave = onSave,
                )
            } else {
                // The hint depends only on the cards being non-empty, so it can already show while
                // `loading` is still true if cards are present.
                if (state.cards.isNotEmpty()) {
                    Text(
                        stringResource(R.string.model_list_hint),
                        style = typography.caption,
                        color = LocalRdTokens.current.text3,
                    )
                }
                // Loading is checked before emptiness, so an empty list during a load shows
                // skeleton rows instead of briefly flashing the empty state.
                if (state.loading) {
                    SkeletonList(count = 2)
                } else if (state.cards.isEmpty()) {
                    // The empty state carries its own add action, which is why the separate add
                    // button below is withheld when there are no cards.
                    EmptyState(
                        icon = RdIcon.Gear,
                        title = stringResource(R.string.model_empty_title),
                        body = stringResource(R.string.model_empty_body),
                        actionLabel = stringResource(R.string.model_add),
                        onAction = onAdd,
                    )
                } else {
                    // Each card's flags come from comparing its id against single ids in the
                    // state, so at most one card can be active, probing or awaiting delete
                    // confirmation at a time.
                    state.cards.forEach { def ->
                        ModelCard(
                            def = def,
                            isActive = def.id == state.activeId,
                            isProbing = state.probingId == def.id,
                            isPendingDelete = state.pendingDelete == def.id,
                            onEdit = { onEdit(def.id) },
                            onSetActive = { onActiveSelected(def.id) },
                            onAskDelete = { onDelete(def.id) },
                            onCancelDelete = onCancelDelete,
                            onConfirmDelete = onConfirmDelete,
                        )
                    }
                }
                // This condition is the exact complement of the skeleton and empty-state branches,
                // so exactly one add entry point is visible once loading ends.
                if (!state.loading && state.cards.isNotEmpty()) {
                    RdButton(
                        label = stringResource(R.string.model_add),
                        onClick = onAdd,
                        primary = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The spacer only adds trailing room at the bottom of the scrolling list.
                Spacer(Modifier.size(16.dp))
            }
        }

        // Editor's pinned footer — only visible while editing
        if (editing != null) {
            // The footer gets an opaque surface background so the scrolled editor content never
            // shows through behind the buttons.
            val tokens = LocalRdTokens.current
            Row(
                modifier = Modifier.fillMaxWidth().background(tokens.surface).padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel and Save each take `weight(1f)` and split the footer width evenly.
                RdButton(
                    label = stringResource(R.string.drawer_cancel),
                    onClick = onCancelEdit,
                    modifier = Modifier.weight(1f),
                )
                // Save is disabled whenever any probe runs, not just one for this draft, because
                // `probingId` holds a single id for the whole screen. The `false` argument marks a
                // normal save that should stop on a failed probe.
                RdButton(
                    label = stringResource(if (state.probingId != null) R.string.model_testing else R.string.model_test_save),
                    onClick = { onSave(false) },
                    primary = true,
                    enabled = state.probingId == null,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Draws one saved model as a row: an activation radio, the label and status column, then edit and
 * delete actions.
 */
@Composable
private fun ModelCard(
    def: CustomModelDef,
    isActive: Boolean,
    isProbing: Boolean,
    isPendingDelete: Boolean,
    onEdit: () -> Unit,
    onSetActive: () -> Unit,
    onAskDelete: () -> Unit,
    onCancelDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
) {
    // `tokens` and `typography` are read from composition locals on every call, so a theme change
    // recomposes the card with new colours.
    val tokens = LocalRdTokens.current
    val typography = LocalRdType.current
    // `modelCardStatus` returns a pair that is destructured here: `cardState` picks the label
    // text, and `status` picks how that label is drawn.
    val (cardState, status) = modelCardStatus(def, isProbing)
    // The active card gets a translucent brand border. Every other card uses the neutral line
    // colour, so the active card stands out even when the radio is off-screen.
    val borderColor = if (isActive) brand2.copy(alpha = 0.45f) else tokens.line

    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(tokens.surface2).border(1.dp, borderColor, RoundedCornerShape(14.dp))
            .padding(start = 4.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // 44dp tap target around an 18dp radio circle
        Box(
            modifier = Modifier.size(44.dp)
                .clip(CircleShape)
                .clickable(onClickLabel = stringResource(R.string.model_use_this), role = Role.Button, onClick = onSetActive),
            contentAlignment = Alignment.Center,
        ) {
            // The inner circle gets a thicker, brand-coloured outline when active. Its 3dp padding
            // leaves room for the 9dp dot drawn inside.
            Box(
                modifier = Modifier.size(18.dp)
                    .border(if (isActive) 2.dp else 1.5.dp, if (isActive) brand2 else tokens.line2, CircleShape)
                    .padding(3.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The whole 44dp area stays clickable even on the active card, so tapping it again
                // still calls `onSetActive`.
                if (isActive) {
                    Box(modifier = Modifier.size(9.dp).clip(CircleShape).background(brand))
                }
            }
        }

        // `weight(1f)` gives the text column all the width left after the radio and the action
        // buttons, which keeps the icons from being squeezed off the row.
        Column(
            modifier = Modifier.weight(1f).padding(end = 4.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Only the label has `weight(1f)`, so a long label ellipsizes while the "current"
            // badge keeps its full size.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    def.label,
                    style = typography.bodyStrong,
                    color = tokens.text,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                if (isActive) {
                    Text(
                        stringResource(R.string.model_current),
                        style = typography.faint,
                        color = brand2,
                        modifier = Modifier.clip(RoundedCornerShape(5.dp))
                            .border(1.dp, brand2.copy(alpha = 0.45f), RoundedCornerShape(5.dp))
                            .background(brand2.copy(alpha = 0.12f))
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                    )
                }
            }
            Text(
                "${def.model} · ${host(def.baseUrl)}",
                style = typography.mono,
                color = tokens.text3,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Only `Ok` gets the animated live chip. `Warn` and `Neutral` are plain captions that
            // differ only in colour.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The `when` covers every `CardStatus` without an `else`, so adding a status value
                // makes the compiler flag this spot.
                when (status) {
                    CardStatus.Ok -> LiveChip(label = cardStateLabel(cardState), color = brand2)
                    CardStatus.Warn -> Text(cardStateLabel(cardState), style = typography.caption, color = amber)
                    CardStatus.Neutral -> Text(cardStateLabel(cardState), style = typography.caption, color = tokens.text3)
                }
                // The plan tag depends only on the definition's `billingType`, not on the probe
                // status, so it appears next to any status label.
                if (def.billingType == ModelBilling.TokenPlan) {
                    Text(stringResource(R.string.model_plan_tag), style = typography.caption, color = tokens.infoBlue)
                }
            }
        }

        // Edit is always offered, even while a delete confirmation is pending on this card.
        IconDot(RdIcon.Gear, stringResource(R.string.model_edit), onClick = onEdit)
        // Delete takes two steps: the trash icon only reports `onAskDelete`, and while this card's
        // id is pending, the trash icon is replaced by a confirm button and a cancel icon.
        if (isPendingDelete) {
            MiniButton(stringResource(R.string.model_confirm), onClick = onConfirmDelete)
            IconDot(RdIcon.Close, stringResource(R.string.model_cancel_delete), onClick = onCancelDelete)
        } else {
            IconDot(RdIcon.Trash, stringResource(R.string.model_delete_this), onClick = onAskDelete)
        }
    }
}

/**
 * Small pill button tinted with one colour: a 16% alpha fill, a 45% alpha border and full-colour
 * text. It defaults to `danger` for the delete confirmation.
 */
@Composable
private fun MiniButton(text: String, onClick: () -> Unit, color: Color = danger) {
    // The 34dp minimum height matches `IconDot`, so a confirm button and an icon dot line up in
    // the same row.
    Box(
        modifier = Modifier.heightIn(min = 34.dp)
            .clip(RoundedCornerShape(9.dp)).background(color.copy(alpha = 0.16f))
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(9.dp))
            .clickable(onClickLabel = text, role = Role.Button, onClick = onClick)
            .padding(horizontal = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour is set by copying the caption style, not through a `color` argument, so
        // the style's other attributes are kept.
        val typography = LocalRdType.current
        Text(text, style = typography.caption.copy(color = color))
    }
}

/**
 * Round 34dp icon button. `label` is used both as the click label for accessibility and as the
 * glyph's description.
 */
@Composable
private fun IconDot(icon: RdIcon, label: String, onClick: () -> Unit) {
    val tokens = LocalRdTokens.current
    // The background is applied after the circular clip, so both the fill and the ripple stay
    // inside the circle.
    Box(
        modifier = Modifier.size(34.dp).clip(CircleShape).background(tokens.surface3)
            .clickable(onClickLabel = label, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        RdGlyph(icon, tokens.text2, label, Modifier.size(15.dp))
    }
}

/**
 * Editor for one draft, made of a connection card, a models card and an optional retry strip. Each
 * field edit is sent as `draft.copy(...)` with one property changed, so the caller always receives
 * a complete draft.
 */
@Composable
private fun ModelEditor(
    draft: ModelDraft,
    catalog: List<String>,
    fetching: Boolean,
    testBlocked: String?,
    onDraftChange: (ModelDraft) -> Unit,
    onPickPreset: (ModelPreset?) -> Unit,
    onPickBilling: (ModelBilling) -> Unit,
    onPickModel: (String) -> Unit,
    onFetchCatalog: () -> Unit,
    onSave: (Boolean) -> Unit,
) {
    // The theme is read once at the top because both cards and the retry strip use the same
    // surfaces and colours.
    val tokens = LocalRdTokens.current
    val typography = LocalRdType.current

    // The matching preset is worked out again on each composition from the provider and base URL,
    // so editing the URL can change which preset models and billing options appear.
    val activePreset = currentPreset(draft.provider, draft.baseUrl)
    // Preset models come first, then catalog models, and `distinct` keeps only the first copy of
    // each. For example, preset [a, b] plus catalog [b, c] gives [a, b, c].
    val modelChips: List<String> = ((activePreset?.models ?: emptyList()) + catalog).distinct()

    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // ── Who-hosts card ──
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(tokens.surface2).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The connection card is meant to be filled in top-down: pick a provider, then
            // billing, then the URL and key.
            SectionLabel(stringResource(R.string.settings_section_connect))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // A preset chip's selection comes from `presetHits` on the current base URL, not
                // from a stored choice, so typing a URL by hand can also light up a preset chip.
                MODEL_PRESETS.forEach { preset ->
                    val selected = presetHits(preset, draft.baseUrl)
                    ChoiceChip(
                        label = preset.label,
                        selected = selected,
                        onClick = { onPickPreset(preset) },
                    )
                }
                // The custom chip counts as selected whenever `draft.provider` is empty. Tapping
                // it sends `null` to `onPickPreset`.
                ChoiceChip(
                    label = stringResource(R.string.model_custom),
                    selected = draft.provider.isEmpty(),
                    onClick = { onPickPreset(null) },
                )
            }

            // The billing choice is only shown when a preset matches and `presetHasPlan` reports a
            // plan. Otherwise `draft.billing` stays as it is and is not shown.
            if (activePreset != null && presetHasPlan(activePreset)) {
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Every `ModelBilling` entry gets a chip, and any entry other than `TokenPlan`
                    // uses the pay-as-you-go label.
                    ModelBilling.entries.forEach { billing ->
                        val label = if (billing == ModelBilling.TokenPlan) {
                            stringResource(R.string.model_billing_token_plan)
                        } else {
                            stringResource(R.string.model_billing_payg)
                        }
                        ChoiceChip(
                            label = label,
                            selected = draft.billing == billing,
                            onClick = { onPickBilling(billing) },
                        )
                    }
                }
            }

            // Each keystroke sends a new draft with the URL replaced. Because `activePreset`
            // depends on it, the preset chips and model chips may change as the user types.
            Field(
                value = draft.baseUrl,
                onChange = { onDraftChange(draft.copy(baseUrl = it)) },
                label = stringResource(R.string.model_base_url_label),
                placeholder = "https://…/v1",
            )
            // The key is masked with `PasswordVisualTransformation`. When the draft already has a
            // stored key, the label changes to say so, while the field itself shows only what was
            // typed during this edit.
            Field(
                value = draft.apiKey,
                onChange = { onDraftChange(draft.copy(apiKey = it)) },
                label = if (draft.hasStoredKey) stringResource(R.string.model_key_label_stored) else "Key",
                placeholder = "sk-…",
                password = true,
                keyboard = KeyboardType.Password,
            )
        }

        // ── Which-models card ──
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(tokens.surface2).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Section header with the catalog-refresh link
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // New drafts use a label that allows several models, while existing ones use a
                // single-model label. This mirrors the chip selection rule below.
                SectionLabel(
                    text = if (draft.isNew) stringResource(R.string.model_models_multi) else stringResource(R.string.model_models),
                    modifier = Modifier.weight(1f),
                )
                // The fetch link is disabled while `fetching` is true, so repeated taps cannot
                // start overlapping catalog requests. The text also switches to the in-progress
                // label.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(enabled = !fetching, onClickLabel = stringResource(R.string.model_fetch_catalog), role = Role.Button, onClick = onFetchCatalog)
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // The glyph is given the same description as the link's click label, so screen
                    // readers name it the same way.
                    RdGlyph(RdIcon.Refresh, tokens.linkGreen, stringResource(R.string.model_fetch_catalog), Modifier.size(13.dp))
                    Text(
                        text = if (fetching) stringResource(R.string.model_fetching) else stringResource(R.string.model_fetch_catalog),
                        style = typography.caption.copy(fontWeight = FontWeight.SemiBold),
                        color = tokens.linkGreen,
                    )
                }
            }
            // Preset and fetched models in one horizontally scrolling row
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // For a new draft a chip is selected when its model is anywhere in `draft.models`,
                // which allows several selections. For an existing draft only the first entry
                // counts, so at most one chip shows as selected.
                modelChips.forEach { model ->
                    val selected = if (draft.isNew) model in draft.models else model == draft.models.firstOrNull()
                    ChoiceChip(
                        label = model, selected = selected,
                        onClick = { onPickModel(model) },
                    )
                }
            }

            // New drafts get a free-text field for additional models in `extraModels`. Existing
            // drafts instead edit the model name and the display label directly.
            if (draft.isNew) {
                Field(
                    value = draft.extraModels,
                    onChange = { onDraftChange(draft.copy(extraModels = it)) },
                    label = stringResource(R.string.model_other_models_label),
                    placeholder = stringResource(R.string.model_other_models_ph),
                )
            } else {
                // An empty model list shows as an empty field instead of failing on a missing
                // first element.
                val onlyModel = draft.models.firstOrNull() ?: ""
                // Typing here replaces the entire `models` list with a single entry made of the
                // field text.
                Field(
                    value = onlyModel,
                    onChange = { onDraftChange(draft.copy(models = listOf(it))) },
                    label = stringResource(R.string.model_name_label),
                    placeholder = "deepseek-flash",
                )
                Field(
                    value = draft.label,
                    onChange = { onDraftChange(draft.copy(label = it)) },
                    label = stringResource(R.string.model_display_name_label),
                    placeholder = stringResource(R.string.model_display_name_ph),
                )
            }
            // The context window stays as raw text in the draft. The number keyboard is only an
            // input hint, so the string is not checked here.
            Field(
                value = draft.contextWindow,
                onChange = { onDraftChange(draft.copy(contextWindow = it)) },
                label = stringResource(R.string.model_ctx_label),
                placeholder = "32000",
                keyboard = KeyboardType.Number,
            )
        }

        // ── probe-failed retry strip ──
        if (testBlocked != null) {
            // The strip appears only when `testBlocked` carries a message. Its button resends the
            // save with `proceedAnyway = true`, while the footer's save keeps sending `false`.
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp)).background(amber.copy(alpha = 0.1f))
                    .border(1.dp, amber.copy(alpha = 0.4f), RoundedCornerShape(10.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // The blocking message is shown exactly as received, in amber to match the strip's
                // tint.
                Text(testBlocked, style = typography.caption, color = amber)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                    // `MiniButton` is given amber here in place of its default danger colour, so
                    // the button matches the warning strip.
                    MiniButton(stringResource(R.string.model_save_anyway), onClick = { onSave(true) }, color = amber)
                }
            }
        }
    }
}

/**
 * Shared single-line, full-width text field. Its `value` is always taken from the caller, so the
 * text changes only when `onChange` leads to a new `value`.
 */
@Composable
private fun Field(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String,
    password: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
) {
    val tokens = LocalRdTokens.current
    val typography = LocalRdType.current
    // `singleLine = true` keeps pasted line breaks from making a field grow, which fits URLs, keys
    // and model names.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = typography.body,
        label = { Text(label) },
        placeholder = { Text(placeholder, color = tokens.text3) },
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        singleLine = true,
    )
}

private fun host(url: String): String =
    url.removePrefix("https://").removePrefix("http://").removePrefix("://").trimEnd('/')

// Label for a model card's verified state.
@Composable
private fun cardStateLabel(state: CardState): String = stringResource(
    when (state) {
        // This `when` is used as an expression on the enum without an `else`, so adding a
        // `CardState` value fails to compile until it gets a string here.
        CardState.PROBING -> R.string.card_state_probing
        CardState.RUNS -> R.string.card_state_runs
        CardState.UNVERIFIED -> R.string.card_state_unverified
        CardState.KEY_UNREADABLE -> R.string.card_state_key_unreadable
        CardState.NO_KEY -> R.string.card_state_no_key
        CardState.MISSING_ADDRESS -> R.string.card_state_missing_address
        CardState.CANNOT_RUN -> R.string.card_state_cannot_run
    },
)
