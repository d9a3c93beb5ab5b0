/*
 * Captures the nine arguments of a HomeTopBar call and replays them when Compose restarts that
 * scope, together with the composer and its change and default masks.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.runtime.Composer
import dev.beldevio.mobile.state.HomeUiState
import kotlin.jvm.functions.Function2

/* Recompose callback for HomeTopBar: runs it again with the captured arguments. */
class HomeTopBarRestart(
    val state: HomeUiState,
    val onMenu: () -> Unit,
    val onRefresh: () -> Unit,
    val title: String,
    val connected: Boolean,
    val onSettings: () -> Unit,
    val onSelectSession: (String) -> Unit,
    val badgeCount: Int?,
    val onNewChat: () -> Unit,
    val changed: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, i: Int) {
        // Nine parameters fit in a single change mask, so only changed is passed, with its lowest
        // bit set to force the rerun.
        composer.rerun(updateChangedFlags(changed or 1)) {
            HomeTopBar(state, onMenu, onRefresh, title, connected, onSettings, onSelectSession, badgeCount, onNewChat)
        }
    }
}
