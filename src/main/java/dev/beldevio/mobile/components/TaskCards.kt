/*
 * Provides Compose pieces for task screens: a percentage ring, label/value metric columns,
 * elapsed-time text, a hero card for the current task and a list row for a session.
 * CurrentTaskCard reads one ProgressL1 and passes its fields to StatusDot, ProgressRing,
 * DiffMetric and Metric, choosing colors from its state. SessionRow maps a SessionStatus to an
 * icon and two colors for IconTile inside RowCard. Colors and text styles come from LocalRdTokens
 * and LocalRdType at composition time, while formatElapsed is plain Kotlin and works outside
 * composition.
 */
package dev.beldevio.mobile.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.designsystem.infoBlue
import dev.beldevio.mobile.domain.model.BackendType
import dev.beldevio.mobile.domain.model.NetDiff
import dev.beldevio.mobile.domain.model.ProgressL1
import dev.beldevio.mobile.domain.model.SessionStatus
import dev.beldevio.mobile.domain.model.SessionSummary
import dev.beldevio.mobile.domain.model.TaskState

// 进度环：中间显示百分比，弧长按 0–100 截断；track 为空时用 line2 作底环。
@Composable
fun ProgressRing(
    pct: Int,
    modifier: Modifier = Modifier,
    color: Color = brand,
    track: Color? = null,
) {
    val t = LocalRdTokens.current
    Box(modifier.size(50.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The stroke is centered on the arc path, so the diameter is reduced by one stroke
            // width to keep the ring inside the canvas; on the 50dp box, d is 44dp.
            val sw = 6.dp.toPx()
            val d = size.minDimension - sw
            // This centers the d by d square, and the lambda parameter t shadows the tokens value
            // t only inside this let block.
            val tl = ((size.height - d) / 2f).let { t -> androidx.compose.ui.geometry.Offset((size.width - d) / 2f, t) }
            // The full 360 degree base ring starts at -90 degrees, which is twelve o'clock, the
            // same start as the progress arc.
            drawArc(track ?: t.line2, -90f, 360f, false, tl, Size(d, d), style = Stroke(sw))
            // For example, pct 37 gives 133.2 degrees, pct 150 gives a full 360 and pct -5 gives
            // 0.
            val sweep = (pct.coerceIn(0, 100) * 360f / 100f)
            drawArc(color, -90f, sweep, false, tl, Size(d, d), style = Stroke(sw, cap = StrokeCap.Round))
        }
        // The label shows the raw pct, so a value of 150 reads "150%" while the arc is only a full
        // circle.
        Text("$pct%", color = LocalRdTokens.current.text, style = LocalRdType.current.metricValue.copy(fontWeight = FontWeight.ExtraBold))
    }
}

// 标签 + 值。
@Composable
fun Metric(label: String, value: String, color: Color? = null) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(label, color = LocalRdTokens.current.text3, style = LocalRdType.current.metric.copy(fontWeight = FontWeight.SemiBold))
        // A null color falls back to the text token; the label above always uses text3.
        Text(value, style = LocalRdType.current.metricValue.copy(color = color ?: LocalRdTokens.current.text))
    }
}

// 净改动 +A / −B：新增用 brand2，删除用 danger，null 按 0 计。
@Composable
fun DiffMetric(diff: NetDiff?) {
    Column(verticalArrangement = Arrangement.Top) {
        Text(stringResource(R.string.metric_net_diff), color = LocalRdTokens.current.text3, style = LocalRdType.current.metric.copy(fontWeight = FontWeight.SemiBold))
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("+${diff?.added ?: 0}", color = brand2, style = LocalRdType.current.metricValue)
            Text("\u2212${diff?.deleted ?: 0}", color = danger, style = LocalRdType.current.metricValue)
        }
    }
}

/**
 * Division truncates at each step: 59999 ms gives "59s", 125000 ms gives "2m5s", and 3725000 ms
 * gives "1h2m" because seconds are dropped once an hour is reached. 0 gives "0s".
 */
fun formatElapsed(ms: Long): String {
    val s = ms / 1000
    return when {
        s < 60 -> "${s}s"
        s < 3600 -> "${s / 60}m${s % 60}s"
        else -> "${s / 3600}h${(s % 3600) / 60}m"
    }
}

/**
 * The label and time are joined with one space, so label "X" and 65000 ms give "X 1m5s".
 */
fun formatElapsedLabel(label: String, ms: Long): String = "$label ${formatElapsed(ms)}"

// 当前任务卡：状态与标题、摘要与进度环、指标行、查看过程按钮。
@Composable
fun CurrentTaskCard(title: String, progress: ProgressL1, onDetail: () -> Unit, modifier: Modifier = Modifier) {
    val t = LocalRdTokens.current
    GradientCard(modifier, t.heroStart, t.heroEnd, brand.copy(alpha = 0.22f), 18) {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            // RUNNING and AWAITING_CONFIRM share the amber dot, and any state not listed falls
            // back to text3.
            val dot = when (progress.state) {
                TaskState.RUNNING, TaskState.AWAITING_CONFIRM -> amber
                TaskState.DONE -> brand
                TaskState.FAILED -> danger
                else -> t.text3
            }
            // The dot is always passed live = true, whatever the state.
            StatusDot(dot, live = true)
            Text(title, Modifier.weight(1f), color = t.text, style = LocalRdType.current.heroTitle)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(progress.summary, Modifier.weight(1f), color = t.text2, style = LocalRdType.current.caption)
            // Only AWAITING_CONFIRM turns the ring amber, so a running task has an amber dot next
            // to a brand-colored ring.
            ProgressRing(progress.percent, color = if (progress.state == TaskState.AWAITING_CONFIRM) amber else brand)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            DiffMetric(progress.diff)
            Metric(stringResource(R.string.metric_elapsed), formatElapsed(progress.elapsedMs))
            // Both step values are shown as given, for example "3 / 7".
            Metric(stringResource(R.string.metric_steps), "${progress.stepIndex} / ${progress.stepTotal}")
        }
        // The shape is clipped before background and clickable so the fill and the touch feedback
        // follow the rounded corners. Padding comes last, so the padded area is also tappable.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(11.dp))
                .background(t.surface3)
                .clickable(onClick = onDetail)
                .padding(vertical = 9.dp),
            contentAlignment = Alignment.Center,
        ) { Text(stringResource(R.string.t_view_process), color = t.text2, style = LocalRdType.current.bodyStrong) }
    }
}

// 任务列表行，按状态着图标；云端任务在标题后加标签。
// subtitle 默认取 session.subtitle；compact 时缩小图标与字号；selected 时把 brand2 交给 RowCard 作强调色。
@Composable
fun SessionRow(
    session: SessionSummary,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = session.subtitle,
    selected: Boolean = false,
    compact: Boolean = false,
) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current
    // This when has no else, so it must cover every SessionStatus value, and a new status needs
    // its own branch here before the code compiles.
    val (icon, fg, fgBg) = when (session.status) {
        SessionStatus.PLANNING -> Triple(RdIcon.List, infoBlue, infoBlue.copy(alpha = 0.14f))
        SessionStatus.AWAITING_CONFIRM -> Triple(RdIcon.Warn, amber, amber.copy(alpha = 0.14f))
        // RUNNING and DONE pair a brand2 icon with a brand tint, unlike the other tinted states,
        // which use one hue for both.
        SessionStatus.RUNNING -> Triple(RdIcon.Activity, brand2, brand.copy(alpha = 0.14f))
        SessionStatus.DONE -> Triple(RdIcon.Check, brand2, brand.copy(alpha = 0.14f))
        SessionStatus.FAILED -> Triple(RdIcon.Cross, danger, danger.copy(alpha = 0.14f))
        // CANCELLED and IDLE use neutral tokens instead of a tinted accent.
        SessionStatus.CANCELLED -> Triple(RdIcon.Cross, t.text3, t.surface3)
        SessionStatus.IDLE -> Triple(RdIcon.List, t.text2, t.surface3)
    }
    // When the row is not selected, borderColor is null, which leaves the border choice to
    // RowCard.
    RowCard(modifier, onClick = onClick, compact = compact, borderColor = if (selected) brand2 else null) {
        IconTile(icon, fg, fgBg, size = if (compact) 26 else 32)
        Column(Modifier.weight(1f)) {
            Text(
                session.title,
                color = t.text,
                style = if (compact) ty.caption.copy(fontWeight = FontWeight.SemiBold) else ty.bodyStrong,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Passing null explicitly hides this line even when session.subtitle is set.
            if (subtitle != null) Text(
                subtitle,
                Modifier.padding(top = 2.dp),
                color = t.text3,
                style = if (compact) ty.faint else ty.caption,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The cloud tag appears only for the CLOUD backend; other backends show no chip.
        if (session.backend == BackendType.CLOUD) LiveChip(stringResource(R.string.c_cloud_tag), color = infoBlue)
        // The trailing chevron shrinks from 16dp to 13dp in compact mode, matching the smaller
        // icon tile.
        RdGlyph(RdIcon.Chevron, t.text3, Modifier.size(if (compact) 13.dp else 16.dp))
    }
}
