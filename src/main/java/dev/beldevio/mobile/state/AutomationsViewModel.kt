/*
 * Keeps one AutomationsUiState flow in step with the gateway. A collector started at construction
 * writes each task list it receives into the state. refresh and toggle only send requests and
 * report send failures through the note field. Failures of the list stream go to error instead,
 * and dismissNote clears the note.
 */
package dev.beldevio.mobile.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.beldevio.mobile.domain.repo.RunnerGateway
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Shows the desktop's scheduled tasks and lets the phone ask for a refresh
 * or toggle a task on or off.
 */
class AutomationsViewModel(private val gateway: RunnerGateway) : ViewModel() {

    /**
     * Starts with loading set to true, so the screen shows progress until the first list or a
     * failure arrives.
     */
    private val _state = MutableStateFlow(AutomationsUiState(loading = true))
    val state: StateFlow<AutomationsUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            runCatching {
                gateway.automations().collect { list ->
                    _state.value = _state.value.copy(automations = list, loading = false, error = null)
                }
            }.onFailure { e ->
                _state.value = _state.value.copy(loading = false, error = e.uiMessage("取定时任务列表失败"))
            }
        }
    }

    fun refresh() {
        _state.value = _state.value.copy(error = null)
        // A thrown exception counts the same as a false return: both show the link-down note.
        val asked = runCatching { gateway.fetchAutomations() }.getOrDefault(false)
        if (!asked) {
            _state.value = _state.value.copy(
                note = "这条没发出去：手机和电脑之间的链路没通。先去「连接」看一眼那台电脑在不在线。",
                loading = false,
            )
        }
    }

    fun toggle(taskId: String, enabled: Boolean) {
        runCatching { gateway.toggleAutomation(taskId, enabled) }.onFailure { e ->
            _state.value = _state.value.copy(
                note = "这条开关没送到电脑：" + e.uiMessage("连接可能已断"),
            )
        }
    }

    fun dismissNote() {
        _state.value = _state.value.copy(note = null)
    }
}
