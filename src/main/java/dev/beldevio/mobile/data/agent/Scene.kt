/*
 * Holds one screen read: package, app name, rows, a visit count and capture state. nodes has no
 * backing field and maps rows afresh on each access.
 */
package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.ScreenNode
import dev.beldevio.mobile.agent.ScreenRow
import dev.beldevio.mobile.feature.access.Screens

/**
 * 一次读屏的结果：包名、应用名、各行内容、访问计数与抓取状态。
 */
internal class Scene(
    val pkg: String?,
    val app: String,
    val rows: List<ScreenRow>,
    val visited: Int,
    val capture: Screens.Capture,
) {
    val nodes: List<ScreenNode> get() = rows.map { it.node }
}
