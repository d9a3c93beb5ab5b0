/*
 * Maps a task state and an event to the next state. Start, NeedConfirm and Approved apply only
 * from the one state each expects.
 */
package dev.beldevio.mobile.domain.state

import dev.beldevio.mobile.domain.model.TaskState

/**
 * 任务生命周期状态机。纯 Kotlin，无 Android 依赖。
 * AWAITING_CONFIRM 的进入/退出会触发确认弹层（外层观察状态变化即可）。
 */
object TaskStateMachine {
    fun next(state: TaskState, e: TaskEvent): TaskState {
        // Terminal states absorb every event, so DONE plus Start stays DONE.
        if (state in terminal) return state
        return when (e) {
            TaskEvent.Start -> if (state == TaskState.IDLE) TaskState.RUNNING else state
            TaskEvent.NeedConfirm -> if (state == TaskState.RUNNING) TaskState.AWAITING_CONFIRM else state
            TaskEvent.Approved -> if (state == TaskState.AWAITING_CONFIRM) TaskState.RUNNING else state
            // Denied, Finished, Failed and Cancel apply from any non-terminal state, including
            // IDLE.
            TaskEvent.Denied -> TaskState.CANCELLED
            TaskEvent.Finished -> TaskState.DONE
            TaskEvent.Failed -> TaskState.FAILED
            TaskEvent.Cancel -> TaskState.CANCELLED
        }
    }

    private val terminal = setOf(TaskState.DONE, TaskState.FAILED, TaskState.CANCELLED)

    fun shouldRaiseConfirmSheet(state: TaskState) = state == TaskState.AWAITING_CONFIRM
    fun isTerminal(state: TaskState) = state in terminal
}
