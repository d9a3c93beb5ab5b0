/*
 * Renders the route-status row at a given index by looking up that status in items and drawing it
 * with RouteRow.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import dev.beldevio.mobile.domain.model.RouteStatus

private class RouteStatusItem(
    private val items: List<RouteStatus>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val status = items[index]
        RouteRow(status)
    }
}
