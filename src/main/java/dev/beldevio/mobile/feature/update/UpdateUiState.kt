package dev.beldevio.mobile.feature.update

/** 弹窗 UI 状态。notice==null 表示当前无可展示更新。 */
data class UpdateUiState(
    val phase: UpdatePhase = UpdatePhase.Idle,
    val notice: UpdateNotice? = null,
    val done: Long = 0,
    val total: Long = 0,
    val hidden: Boolean = false,   // 用户已选择本版本稍后提醒
    val error: String? = null,
)
