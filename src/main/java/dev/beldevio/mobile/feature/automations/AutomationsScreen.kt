/*
 * Renders the scheduled-task screen: it obtains an AutomationsViewModel bound to the given
 * gateway, collects its state, and turns loading, error, note, empty and list data into items of a
 * pull-to-refresh lazy list. Control runs one way: pulling, retrying, the empty-state action, a
 * row switch or a banner dismiss call the VM, and the new state recomposes the screen. A refresh
 * fires once on entry, and a shown note is dismissed after seven seconds unless it changes first.
 * Each row builds its caption from the automation's enabled flag and its next or last run
 * timestamp.
 */
package dev.beldevio.mobile.feature.automations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.EmptyState
import dev.beldevio.mobile.components.ErrorState
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.components.RowCard
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.components.SkeletonList
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.domain.model.Automation
import dev.beldevio.mobile.domain.repo.RunnerGateway
import dev.beldevio.mobile.state.AutomationsViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * 定时任务中心：展示任务列表，把"暂停/恢复"分发给 [AutomationsViewModel]，
 * 加载 / 错误 / 进度 note / 空态都由 VM 状态投影出来。
 * 进度 note 以 [InfoBanner] 展示，7 秒后自动消失。
 */
@Composable
fun AutomationsScreen(
    gateway: RunnerGateway,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory is remembered per gateway, but viewModel() returns any VM already stored for
    // this owner, so the factory only builds one when none exists yet.
    val vm: AutomationsViewModel = viewModel(
        factory = remember(gateway) {
            object : ViewModelProvider.Factory {
                /**
                 * The cast is unchecked because create is generic; this factory always returns an
                 * AutomationsViewModel whatever class is requested.
                 */
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = AutomationsViewModel(gateway) as T
            }
        },
    )
    // Every state emission from the VM recomposes the screen with the new snapshot.
    val state by vm.state.collectAsState()

    // Keyed on Unit, so it runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() } // 打开屏即拉一次任务列表

    // 7s 后自动消失——进度 note 不常驻。
    LaunchedEffect(state.note) {
        // The effect restarts whenever the note value changes: a new note cancels the pending
        // delay and starts a fresh 7-second timer, while a null note does nothing.
        if (state.note != null) {
            delay(7_000)
            vm.dismissNote()
        }
    }

    Column(modifier.fillMaxSize()) {
        RdTopBar(
            title = stringResource(R.string.auto_title),
            onBack = onBack,
            subtitle = stringResource(R.string.auto_subtitle),
        )
        val ptrState = rememberPullToRefreshState()
        PullToRefreshBox(
            isRefreshing = state.loading && state.automations.isNotEmpty(),
            onRefresh = { vm.refresh() },
            state = ptrState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
        ) {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 2.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 命令落地结果：错误（可重试）/ 进度 note（可关闭）。
                state.error?.let { msg ->
                    item { ErrorState(message = msg, onRetry = { vm.refresh() }) }
                }
                state.note?.let { msg ->
                    item {
                        InfoBanner(
                            text = msg,
                            color = LocalRdTokens.current.infoBlue,
                            onDismiss = { vm.dismissNote() },
                        )
                    }
                }

                // This branch is exclusive with the empty-state branch, which requires loading to
                // be false.
                if (state.loading && state.automations.isEmpty()) {
                    // 首次拉取中、列表为空时显示加载占位。
                    item { AutomationsSplashSkeleton() }
                }

                // All three conditions must hold, so a failed load with no items shows only the
                // ErrorState and no empty-state card.
                if (state.automations.isEmpty() && !state.loading && state.error == null) {
                    item {
                        EmptyState(
                            RdIcon.Clock,
                            title = stringResource(R.string.auto_empty_title),
                            body = stringResource(R.string.auto_empty_body),
                            actionLabel = stringResource(R.string.auto_empty_refresh),
                            onAction = { vm.refresh() },
                        )
                    }
                }

                if (state.automations.isNotEmpty()) {
                    item { SectionLabel(stringResource(R.string.auto_section_count, state.automations.size)) }
                    // Keying by id ties each row to its automation rather than its position; ids
                    // must be unique, because LazyColumn rejects duplicate keys.
                    items(state.automations, key = { it.id }) { automation ->
                        AutomationRow(
                            item = automation,
                            onToggle = { enabled -> vm.toggle(automation.id, enabled) },
                        )
                    }
                }
                // This trailing item is always added, leaving bottom space after the last card.
                item { Spacer(Modifier.height(4.dp)) }
            }
        }
    }
}

@Composable
private fun AutomationRow(item: Automation, onToggle: (Boolean) -> Unit) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // The description names the action the switch would take: the pause wording while enabled, the
    // resume wording while paused.
    val toggleLabel = if (item.enabled) {
        stringResource(R.string.auto_pause_verb, item.name)
    } else {
        stringResource(R.string.auto_resume_verb, item.name)
    }
    RowCard(
        contentDescription = toggleLabel,
    ) {
        // 任务图标：启用时蓝色底，暂停时用 surface2 底、text3 色。
        Box(
            Modifier.size(36.dp).background(
                if (item.enabled) tokens.infoBlue.copy(alpha = 0.14f) else tokens.surface2,
                RoundedCornerShape(9.dp),
            ),
            contentAlignment = Alignment.Center,
        ) {
            RdGlyph(
                RdIcon.Clock,
                tint = if (item.enabled) tokens.infoBlue else tokens.text3,
                modifier = Modifier.size(18.dp),
            )
        }

        Spacer(Modifier.width(11.dp))

        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.name,
                color = tokens.text,
                maxLines = 2,
                style = type.body.copy(fontWeight = FontWeight.SemiBold),
            )
            // 状态行：whenText · 下次执行时间 / 暂停态（附上次执行时间）。
            val nextRunText = nextRunText(item)
            Text(
                buildString {
                    append(item.whenText)
                    // The middle-dot separator is added only when a status text exists, e.g.
                    // whenText followed by " · " and the next-run text.
                    if (nextRunText != null) append(" \u00b7 ").append(nextRunText)
                },
                color = if (item.enabled) tokens.text2 else tokens.text3,
                style = type.caption,
            )
        }

        // The switch shows item.enabled only; flipping it passes the new value to onToggle, and it
        // changes position only once the VM emits a changed automation.
        Switch(
            checked = item.enabled,
            onCheckedChange = onToggle,
        )
    }
}

@Composable
private fun nextRunText(automation: Automation): String? {
    // Timestamps are read as epoch milliseconds through Date and shown as month-day and
    // hour:minute without a year, in the default locale and time zone.
    val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    // Enabled is checked first, so lastRunAt matters only for paused tasks; an enabled task
    // without nextRunAt shows the awaiting-schedule text, and a paused one without lastRunAt shows
    // the plain paused text.
    return when {
        automation.enabled -> automation.nextRunAt?.let { stringResource(R.string.auto_next_run, fmt.format(Date(it))) }
            ?: stringResource(R.string.auto_await_schedule)
        automation.lastRunAt != null -> stringResource(R.string.auto_paused_last, fmt.format(Date(automation.lastRunAt)))
        else -> stringResource(R.string.auto_paused)
    }
}

/** 首次拉取、列表还空时的占位：几张骨架卡。 */
@Composable
private fun AutomationsSplashSkeleton() {
    SkeletonList(count = 3)
}
