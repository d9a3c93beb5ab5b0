/*
 * Holds three list item bodies as top-level vals, so each is one shared lambda instance rather
 * than a new one per composition; none reads its LazyItemScope receiver, hence the suppressions.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.components.SkeletonList
import dev.beldevio.mobile.designsystem.amber

/**
 * HomeScreen 列表中不捕获任何状态的 item 内容，以 singleton lambda 复用：
 * 加载骨架、离线快照提示、「进行中」分节标题。
 */
@Suppress("UnusedReceiverParameter")
internal val skeletonItem: @Composable LazyItemScope.() -> Unit = {
    SkeletonList(count = 2)
}

/**
 * The banner text is looked up during composition, so it follows the current locale.
 */
@Suppress("UnusedReceiverParameter")
internal val offlineSnapshotItem: @Composable LazyItemScope.() -> Unit = {
    InfoBanner(text = stringResource(R.string.home_offline_snapshot), color = amber)
}

/**
 * The label text is also resolved from resources on each composition.
 */
@Suppress("UnusedReceiverParameter")
internal val nowProgressLabelItem: @Composable LazyItemScope.() -> Unit = {
    SectionLabel(text = stringResource(R.string.home_now_progress))
}
