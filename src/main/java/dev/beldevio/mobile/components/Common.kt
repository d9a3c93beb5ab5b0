/*
 * Shared building blocks every screen draws with: top bar, section label, banners, buttons, chips,
 * cards and rows, the loading, empty and error placeholders, and small marks such as status dots
 * and chevrons. Colors come from LocalRdTokens (mode dependent) or the fixed palette, text styles
 * from LocalRdType, radii from rdShapes, so each piece follows BeldeVioTheme's dark or light set.
 */
package dev.beldevio.mobile.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.brandInk
import dev.beldevio.mobile.designsystem.buttonDp
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.designsystem.iconDp
import dev.beldevio.mobile.designsystem.infoBlue
import dev.beldevio.mobile.designsystem.rdShapes
import dev.beldevio.mobile.designsystem.rowDp

// ── Bars and labels ──────────────────────────────────────────────────────────

/** Screen top bar: back glyph when [onBack] is given, title with an optional subtitle, then [actions]. */
@Composable
fun RdTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    subtitle: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current
    Row(
        modifier.fillMaxWidth().defaultMinSize(minHeight = 56.dp).padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (onBack != null) GlyphTool(RdIcon.Back, stringResource(R.string.action_back), onBack)
        else Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f).semantics { heading() }) {
            Text(title, color = t.text, style = ty.navTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, color = t.text3, style = ty.faint, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        actions()
    }
}

/** Small heading above a group of rows, in the section-label style. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier.padding(start = 4.dp, top = 10.dp, bottom = 4.dp).semantics { heading() },
        color = LocalRdTokens.current.text3,
        style = LocalRdType.current.sectionLabel,
    )
}

// ── Banners ──────────────────────────────────────────────────────────────────

/**
 * A tinted note: [color] fills it at low alpha and draws its edge; the text stays in the text token
 * so it reads on either theme. The action shows only when both [actionLabel] and [onAction] are
 * given; the close glyph only with [onDismiss].
 */
@Composable
fun InfoBanner(
    text: String,
    actionLabel: String? = null,
    color: Color = infoBlue,
    onDismiss: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onAction: (() -> Unit)? = null,
) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current
    val shape = RoundedCornerShape(rdShapes().rowDp)
    Row(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(color.copy(alpha = 0.12f))
            .border(1.dp, color.copy(alpha = 0.35f), shape)
            .padding(start = 12.dp, end = if (onDismiss != null) 2.dp else 12.dp, top = 4.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        StatusDot(color)
        Text(text, Modifier.weight(1f).padding(vertical = 6.dp), color = t.text, style = ty.caption)
        if (actionLabel != null && onAction != null) {
            Text(
                actionLabel,
                Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onAction).padding(horizontal = 8.dp, vertical = 6.dp),
                color = t.text,
                style = ty.caption.copy(fontWeight = FontWeight.Bold),
            )
        }
        if (onDismiss != null) GlyphTool(RdIcon.Close, stringResource(R.string.c_dismiss_notice), onDismiss, size = 36.dp)
    }
}

// ── Buttons and chips ────────────────────────────────────────────────────────

/**
 * Full-height button. [primary] fills with brand, [danger] tints red; otherwise a neutral surface.
 * A disabled button fades and ignores taps.
 */
@Composable
fun RdButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    enabled: Boolean = true,
    danger: Boolean = false,
) {
    val t = LocalRdTokens.current
    val shape = RoundedCornerShape(rdShapes().buttonDp)
    val (bg, fg, edge) = when {
        primary -> Triple(brand, brandInk, brand)
        danger -> Triple(t.danger.copy(alpha = 0.12f), t.dangerText, t.danger.copy(alpha = 0.45f))
        else -> Triple(t.surface2, t.text, t.line2)
    }
    Box(
        modifier
            .defaultMinSize(minHeight = 44.dp)
            .alpha(if (enabled) 1f else 0.45f)
            .clip(shape)
            .background(bg)
            .border(1.dp, edge, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, color = fg, style = LocalRdType.current.button, maxLines = 1, overflow = TextOverflow.Ellipsis) }
}

/**
 * Destructive action in two taps: the first calls [onArm]; while [armed], the button shows
 * [confirmLabel] and calls [onConfirm], and the close glyph beside it calls [onCancel].
 */
@Composable
fun TwoStepActionButton(
    label: String,
    confirmLabel: String,
    onConfirm: () -> Unit,
    modifier: Modifier = Modifier,
    armed: Boolean,
    onArm: () -> Unit,
    onCancel: () -> Unit,
) {
    if (!armed) {
        RdButton(label, onArm, modifier)
        return
    }
    val again = stringResource(R.string.c_click_again_to, label)
    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        RdButton(confirmLabel, onConfirm, Modifier.weight(1f).semantics { contentDescription = again }, danger = true)
        GlyphTool(RdIcon.Close, stringResource(R.string.drawer_cancel), onCancel)
    }
}

/**
 * Round icon button. [tint] defaults to text2; a positive [badge] shows its count (9+ above nine)
 * on a red dot at the top end.
 */
@Composable
fun GlyphTool(
    icon: RdIcon,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    badge: Int = 0,
    tint: Color? = null,
    size: Dp = 40.dp,
) {
    val t = LocalRdTokens.current
    Box(
        modifier.size(size).clip(CircleShape).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        RdGlyph(icon, tint ?: t.text2, contentDescription, Modifier.size(20.dp))
        if (badge > 0) {
            Box(
                Modifier.align(Alignment.TopEnd).offset(x = (-4).dp, y = 4.dp).defaultMinSize(16.dp, 16.dp)
                    .clip(CircleShape).background(danger).padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(if (badge > 9) "9+" else "$badge", color = Color.White, style = LocalRdType.current.faint.copy(fontSize = 9.sp, fontWeight = FontWeight.Bold))
            }
        }
    }
}

/** Selectable pill; the selected one takes the brand tint. */
@Composable
fun ChoiceChip(label: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val t = LocalRdTokens.current
    val shape = RoundedCornerShape(rdShapes().chip.dp)
    Box(
        modifier
            .clip(shape)
            .background(if (selected) brand.copy(alpha = 0.14f) else t.surface2)
            .border(1.dp, if (selected) brand.copy(alpha = 0.6f) else t.line2, shape)
            .semantics { this.selected = selected }
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        Text(label, color = if (selected) t.linkGreen else t.text2, style = LocalRdType.current.caption.copy(fontWeight = FontWeight.SemiBold))
    }
}

/** Small status pill in [color] on its own low-alpha tint. */
@Composable
fun LiveChip(label: String, color: Color = brand2, modifier: Modifier = Modifier) {
    Text(
        label,
        modifier
            .clip(RoundedCornerShape(rdShapes().chip.dp))
            .background(color.copy(alpha = 0.14f))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = color,
        style = LocalRdType.current.faint.copy(fontWeight = FontWeight.Bold),
        maxLines = 1,
    )
}

// ── Marks ────────────────────────────────────────────────────────────────────

/** Status dot; a [live] dot breathes a halo around itself. */
@Composable
fun StatusDot(color: Color, live: Boolean = false, modifier: Modifier = Modifier, size: Dp = 8.dp) {
    val halo = if (live) {
        rememberInfiniteTransition(label = "dot").animateFloat(
            initialValue = 0.35f,
            targetValue = 0f,
            animationSpec = infiniteRepeatable(tween(1200), RepeatMode.Restart),
            label = "halo",
        ).value
    } else 0f
    Box(
        modifier.size(size).drawBehind {
            if (halo > 0f) drawCircle(color.copy(alpha = halo), radius = this.size.minDimension * (1.25f - halo))
            drawCircle(color)
        },
    )
}

/** Chevron that points right when folded and down when [expanded]. */
@Composable
fun ChevronMark(expanded: Boolean, color: Color, size: Dp = 12.dp) {
    RdGlyph(RdIcon.Chevron, color, Modifier.size(size).rotate(if (expanded) 90f else 0f))
}

/** Glyph of [size] dp centred on a rounded tile of [bg]. */
@Composable
fun IconTile(icon: RdIcon, fg: Color, bg: Color, size: Int = 32, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size.dp).clip(RoundedCornerShape(rdShapes().iconDp)).background(bg),
        contentAlignment = Alignment.Center,
    ) { RdGlyph(icon, fg, Modifier.size((size * 0.5f).dp)) }
}

// ── Cards ────────────────────────────────────────────────────────────────────

/**
 * Hero card: a [start] to [end] gradient with a soft [glow] from the top end, corners of [radius]
 * dp, content stacked with even gaps.
 */
@Composable
fun GradientCard(
    modifier: Modifier = Modifier,
    start: Color,
    end: Color,
    glow: Color,
    radius: Int,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(radius.dp)
    Column(
        modifier
            .fillMaxWidth()
            .clip(shape)
            .background(Brush.linearGradient(listOf(start, end)))
            .drawBehind {
                drawCircle(
                    Brush.radialGradient(listOf(glow, Color.Transparent), center = Offset(size.width, 0f), radius = size.width * 0.7f),
                    radius = size.width * 0.7f,
                    center = Offset(size.width, 0f),
                )
            }
            .border(1.dp, LocalRdTokens.current.line, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * List row on a surface card. Tappable when [onClick] is given; [borderColor] replaces the line
 * edge; [glowAccent] lights the start edge; [contentDescription] names the whole row for a screen
 * reader. Content is laid out left to right.
 */
@Composable
fun RowCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    compact: Boolean = false,
    borderColor: Color? = null,
    glowAccent: Color? = null,
    contentDescription: String? = null,
    rightContent: @Composable RowScope.() -> Unit,
) {
    val t = LocalRdTokens.current
    val shape = RoundedCornerShape(rdShapes().rowDp)
    var m = modifier
        .fillMaxWidth()
        .clip(shape)
        .background(t.surface)
    if (glowAccent != null) m = m.background(Brush.horizontalGradient(listOf(glowAccent, Color.Transparent)))
    m = m.border(1.dp, borderColor ?: t.line, shape)
    if (contentDescription != null) m = m.semantics(mergeDescendants = true) { this.contentDescription = contentDescription }
    if (onClick != null) m = m.clickable(onClick = onClick)
    Row(
        m.padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 8.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(if (compact) 9.dp else 11.dp),
        content = rightContent,
    )
}

// ── Placeholders ─────────────────────────────────────────────────────────────

/** Grey stand-in for a card while its data loads: [lines] pulsing bars in a card of [height] dp. */
@Composable
fun SkeletonCard(lines: Int = 2, height: Int = 64, modifier: Modifier = Modifier) {
    val t = LocalRdTokens.current
    val pulse = rememberInfiniteTransition(label = "skeleton").animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "pulse",
    ).value
    Column(
        modifier
            .fillMaxWidth()
            .height(height.dp)
            .clip(RoundedCornerShape(rdShapes().rowDp))
            .background(t.surface)
            .border(1.dp, t.line, RoundedCornerShape(rdShapes().rowDp))
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .alpha(pulse),
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        repeat(lines) { i ->
            // The last bar is shorter, like a wrapped second line.
            Box(Modifier.fillMaxWidth(if (i == lines - 1 && lines > 1) 0.55f else 0.85f).height(10.dp).clip(CircleShape).background(t.surface3))
        }
    }
}

/** [count] skeleton cards, announced as loading. */
@Composable
fun SkeletonList(count: Int = 3, modifier: Modifier = Modifier) {
    val loading = stringResource(R.string.c_loading)
    Column(
        modifier.fillMaxWidth().semantics(mergeDescendants = true) { contentDescription = loading },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) { repeat(count) { SkeletonCard() } }
}

/** Centred placeholder for an empty list, with an optional action button. */
@Composable
fun EmptyState(
    icon: RdIcon,
    title: String,
    body: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current
    Column(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconTile(icon, t.text3, t.surface2, size = 48)
        Text(title, color = t.text, style = ty.bodyStrong, textAlign = TextAlign.Center)
        Text(body, color = t.text3, style = ty.caption, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) {
            RdButton(actionLabel, onAction, Modifier.padding(top = 6.dp), primary = true)
        }
    }
}

/** Failure placeholder: what went wrong, a retry button, and a connect button when one is given. */
@Composable
fun ErrorState(
    message: String,
    onRetry: () -> Unit,
    connectLabel: String? = null,
    onConnect: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current
    Column(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        IconTile(RdIcon.Warn, t.dangerText, danger.copy(alpha = 0.14f), size = 48)
        Text(stringResource(R.string.c_error_occurred), color = t.text, style = ty.bodyStrong, textAlign = TextAlign.Center)
        Text(message, color = t.text3, style = ty.caption, textAlign = TextAlign.Center)
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            RdButton(stringResource(R.string.c_retry), onRetry, primary = connectLabel == null || onConnect == null)
            if (connectLabel != null && onConnect != null) RdButton(connectLabel, onConnect, primary = true)
        }
    }
}

/** What a [StateView] stands for. */
enum class StateKind { LOADING, EMPTY, ERROR }

/** One placeholder for a whole screen's state: a spinner, an empty note, or an error with retry. */
@Composable
fun StateView(kind: StateKind, message: String, onRetry: (() -> Unit)? = null, modifier: Modifier = Modifier) {
    val t = LocalRdTokens.current
    Column(
        modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        when (kind) {
            StateKind.LOADING -> CircularProgressIndicator(Modifier.size(28.dp), color = brand, strokeWidth = 3.dp)
            StateKind.EMPTY -> IconTile(RdIcon.Inbox, t.text3, t.surface2, size = 48)
            StateKind.ERROR -> IconTile(RdIcon.Warn, t.dangerText, danger.copy(alpha = 0.14f), size = 48)
        }
        Text(message, color = if (kind == StateKind.ERROR) t.text else t.text2, style = LocalRdType.current.caption, textAlign = TextAlign.Center)
        if (kind == StateKind.ERROR && onRetry != null) RdButton(stringResource(R.string.c_retry), onRetry, primary = true)
    }
}
