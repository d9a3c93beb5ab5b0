/*
 * Renders a prompt that asks the user to approve or deny a pending action, plus a full-screen
 * wrapper that dims the screen and pins that prompt to the bottom edge. ConfirmSheet reads action,
 * target, riskNote and rollbackable from a Confirmation and reports the choice only through
 * onDecide, as Decision.DENY or Decision.ALLOW. It keeps no state of its own, so it redraws purely
 * from its arguments. ConfirmOverlay passes its arguments through unchanged and adds only the
 * scrim and bottom alignment. remaining counts the current item, so the queue hint shows only when
 * more than one is pending.
 */
package dev.beldevio.mobile.feature.confirm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.domain.model.Decision
import dev.beldevio.mobile.feature.progress.CommandChip

/**
 * 执行前确认浮层。
 */
@Composable
fun ConfirmSheet(
    confirmation: Confirmation,
    onDecide: (Decision) -> Unit,
    modifier: Modifier = Modifier,
    /** 还排着几条待确认（用于"还有 N 条等你"）。 */
    remaining: Int = 1,
) {
    // c holds the theme tokens read from the composition local. Surface, line and text colors come
    // from it, while amber and danger are imported directly and stay the same across themes.
    val c = LocalRdTokens.current
    // The same top-rounded shape is used for both clip and border, so the outline follows the
    // clipped corners. The bottom corners stay square because the sheet sits on the screen's lower
    // edge.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp))
            .background(
                Brush.verticalGradient(listOf(c.surface2, c.surface2.copy(alpha = 0.9f))),
            )
            .border(
                1.dp,
                c.line2,
                RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp),
            )
            .padding(horizontal = 15.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // 抓手
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(width = 32.dp, height = 4.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(c.surface3),
        )
        Spacer(Modifier.height(11.dp))

        // 头：警示图标 + 动作 + 目标
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(amber.copy(alpha = 0.15f)),
            contentAlignment = Alignment.Center,
        ) {
            RdGlyph(RdIcon.Warn, amber, Modifier.size(20.dp), 2.2f)
        }
        Spacer(Modifier.height(9.dp))
        Text(
            text = confirmation.action,
            style = LocalRdType.current.heroTitle.copy(fontWeight = FontWeight.ExtraBold),
            color = c.text,
        )
        // When target is null, the whole row and its spacer are skipped, so no empty gap is left
        // under the title.
        confirmation.target?.let { t ->
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("目标：", style = LocalRdType.current.caption, color = c.text2)
                CommandChip(t)
            }
        }
        // remaining includes the current confirmation. With remaining = 3, the text reports 2 more
        // waiting; at 1, 0 or any negative value nothing is shown.
        if (remaining > 1) {
            Spacer(Modifier.height(6.dp))
            Text(
                "这一条之后还有 ${remaining - 1} 条在等你处理",
                style = LocalRdType.current.faint,
                color = amber,
            )
        }
        Spacer(Modifier.height(9.dp))

        // 风险说明
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(11.dp))
                .background(danger.copy(alpha = 0.12f))
                .border(1.dp, danger.copy(alpha = 0.25f), RoundedCornerShape(11.dp))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            RdGlyph(RdIcon.Warn, danger, Modifier.size(18.dp))
            // The rollback remark is appended straight onto riskNote with no separator, so any
            // spacing must already be part of riskNote.
            val risk = confirmation.riskNote + if (confirmation.rollbackable) "（本轮快照可回退）" else ""
            // weight(1f) gives the text the row width left after the icon, so a long note wraps
            // instead of pushing past the edge.
            Text(risk, style = LocalRdType.current.faint, color = Color(0xFFFFC9C9), modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(11.dp))

        // 操作（横向等宽）
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
            // Both buttons take weight(1f) and split the row equally. A click only calls onDecide,
            // so the caller must dismiss the sheet or advance to the next confirmation.
            RdButton("拒绝", onClick = { onDecide(Decision.DENY) }, danger = true, modifier = Modifier.weight(1f))
            RdButton("批准执行", onClick = { onDecide(Decision.ALLOW) }, primary = true, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(6.dp))
        // This footer follows the same rollbackable flag as the risk box suffix, so both lines
        // change together when the flag flips.
        Text(
            if (confirmation.rollbackable) "这一步可回退（走本轮快照）" else "这一步不可回退，批准前请确认目标文件",
            style = LocalRdType.current.faint,
            color = c.text3,
        )
        Spacer(Modifier.height(12.dp))
    }
}

/** 浮层挂载：全屏半透明遮罩 + 贴底确认。 */
@Composable
fun ConfirmOverlay(confirmation: Confirmation, remaining: Int, onDecide: (Decision) -> Unit) {
    // Children are drawn in order, so the scrim lies beneath the sheet. The outer TopStart
    // alignment is overridden for the sheet by its own align(BottomCenter).
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // 半透明遮罩
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0x8C06070A)),
        )
        // remaining is required here but defaults to 1 on ConfirmSheet, so callers of the overlay
        // must always supply the queue size.
        ConfirmSheet(
            confirmation = confirmation,
            onDecide = onDecide,
            modifier = Modifier.align(Alignment.BottomCenter),
            remaining = remaining,
        )
    }
}
