/*
 * The on-device chat: LocalSessionCard draws the bubbles grouped into turns (question, folded
 * steps with how long it thought, answers, made files, the reply still streaming in), and
 * LocalTranscript puts that card in a scroll that follows the newest text while the reader is at
 * the end, with a jump-to-latest button otherwise.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.LocalArtifact
import dev.beldevio.mobile.agent.groupLocalTurns
import dev.beldevio.mobile.agent.stepDisplay
import dev.beldevio.mobile.agent.thinkDurSaid
import dev.beldevio.mobile.components.ChevronMark
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole
import dev.beldevio.mobile.feature.progress.AssistantBubble
import dev.beldevio.mobile.feature.progress.UserBubble
import kotlinx.coroutines.launch

/** 本机对话的滚动视图：内容变长时若正看着末尾就跟到底。 */
@Composable
fun LocalTranscript(messages: List<SayBubble>, running: Boolean, streaming: String?) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val lastMax = remember { mutableStateOf(-1) }
    val lastValue = remember { mutableStateOf(0) }
    // A new question of the user's always brings the end into view.
    val forceFollow = remember { mutableStateOf(true) }
    val userCount = messages.count { it.role == SayRole.USER }
    LaunchedEffect(userCount) { forceFollow.value = true }
    LaunchedEffect(scroll) {
        snapshotFlow { scroll.value to scroll.maxValue }
            .collect(LocalTranscriptCollector(scroll, lastMax, forceFollow, lastValue))
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 12.dp, vertical = 8.dp)) {
            LocalSessionCard(messages = messages, running = running, streaming = streaming)
        }
        if (scroll.maxValue > 0 && scroll.value < scroll.maxValue - 64) {
            val tokens = LocalRdTokens.current
            Text(
                stringResource(R.string.home_back_to_bottom),
                Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp)
                    .clip(RoundedCornerShape(999.dp)).background(tokens.surface3)
                    .clickable(role = Role.Button) { scope.launch { localTranscriptScrollToEnd(scroll) } }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = tokens.text2,
                style = LocalRdType.current.caption,
            )
        }
    }
}

/** 本机对话的内容：一问一桌；过程折起来，答句、成品和正在流进来的那段照常显示。 */
@Composable
fun LocalSessionCard(messages: List<SayBubble>, running: Boolean, streaming: String?) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    val turns = remember(messages) { groupLocalTurns(messages) }
    var opened by remember { mutableStateOf<LocalArtifact?>(null) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (turns.isEmpty() && !running) {
            Text(stringResource(R.string.ai_disclaimer), color = tokens.text3, style = type.faint)
        }
        turns.forEachIndexed { i, turn ->
            val last = i == turns.lastIndex
            turn.user?.let { UserBubble(it, turn.userImage) }
            if (turn.hasProcess) {
                var open by remember(turn.userAt, i) { mutableStateOf(false) }
                val dur = if (last && running) null else thinkDurSaid(turn.thinkingSecs)
                val head = when {
                    last && running -> stringResource(R.string.thinking_now)
                    dur != null -> stringResource(R.string.think_done_dur, stringResource(dur.first, dur.second))
                    else -> stringResource(R.string.think_done)
                }
                Row(
                    Modifier.clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button) { open = !open }
                        .padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    ChevronMark(open, tokens.text3, 10.dp)
                    Text(head, color = tokens.text3, style = type.caption)
                }
                if (open) {
                    Column(Modifier.padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        turn.steps.map(::stepDisplay).forEach { s ->
                            Text(
                                if (s.detail.isBlank()) s.title else "${s.title} · ${s.detail}",
                                color = if (s.ok) tokens.text2 else tokens.dangerText,
                                style = type.caption,
                            )
                        }
                    }
                }
            }
            turn.body.forEach { AssistantBubble(SayBubble(SayRole.ASSISTANT, it, turn.lastAt)) }
            turn.artifacts.forEach { a -> ArtifactChip(a) { opened = a } }
        }
        if (running) {
            val text = streaming?.takeIf { it.isNotBlank() }
            if (text != null) AssistantBubble(SayBubble(SayRole.ASSISTANT, text))
            else if (turns.lastOrNull()?.hasProcess != true) {
                Text(stringResource(R.string.thinking_now), color = brand2, style = type.caption)
            }
        }
    }
    opened?.let { a -> LocalArtifactSheet(a) { opened = null } }
}
