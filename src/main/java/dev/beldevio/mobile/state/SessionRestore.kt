/*
 * Pure decisions for restoring a previously open session against the current session list, plus
 * whether the restore veil shows.
 */
package dev.beldevio.mobile.state

/**
 * 会话恢复的决策：没有待恢复 id 则空闲；id 在列表中则命中；
 * 列表尚空则等待；否则按 [allowFallback] 回退或继续等待。
 */
internal fun planSessionRestore(pendingId: String?, ids: List<String>, allowFallback: Boolean): RestorePlan = when {
    pendingId == null -> RestorePlan.Idle
    pendingId in ids -> RestorePlan.Hit(pendingId)
    // An empty list is treated as not yet loaded, so it waits even when fallback is allowed.
    ids.isEmpty() -> RestorePlan.Wait
    allowFallback -> RestorePlan.Fallback
    else -> RestorePlan.Wait
}

/** 恢复进行中且尚未选中会话时显示幕帘。 */
fun restoreVeilShown(restoring: Boolean, selectedId: String?): Boolean = restoring && selectedId == null
