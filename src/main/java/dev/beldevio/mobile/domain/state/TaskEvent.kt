/*
 * Inputs to TaskStateMachine.next. Each one is a stateless object that carries no payload.
 */
package dev.beldevio.mobile.domain.state

sealed class TaskEvent {
    data object Start : TaskEvent()
    data object NeedConfirm : TaskEvent()
    data object Approved : TaskEvent()
    data object Denied : TaskEvent()
    data object Finished : TaskEvent()
    data object Failed : TaskEvent()
    data object Cancel : TaskEvent()
}
