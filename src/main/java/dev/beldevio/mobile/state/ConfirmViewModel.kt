/*
 * Mirrors the gateway's pending confirmations into pending and sends allow or block decisions
 * back. Each outcome is reported as a one-line note in decisionNote, which holds only the latest
 * one until clearNote resets it to null.
 */
package dev.beldevio.mobile.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.beldevio.mobile.domain.model.Confirmation
import dev.beldevio.mobile.domain.model.Decision
import dev.beldevio.mobile.domain.repo.RunnerGateway
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ConfirmViewModel(private val gateway: RunnerGateway) : ViewModel() {

    private val _pending = MutableStateFlow<List<Confirmation>>(emptyList())
    val pending: StateFlow<List<Confirmation>> = _pending.asStateFlow()

    /**
     * Visible acknowledgment line for the last decision.
     */
    private val _decisionNote = MutableStateFlow<String?>(null)
    val decisionNote: StateFlow<String?> = _decisionNote.asStateFlow()

    init {
        viewModelScope.launch {
            // Each emission replaces the whole list rather than merging into it, so the gateway's
            // flow decides what stays pending.
            gateway.confirmations().collect { _pending.value = it }
        }
    }

    fun decide(id: String, decision: Decision) {
        viewModelScope.launch {
            runCatching { gateway.decide(id, decision) }.onSuccess {
                // Any decision other than ALLOW gets the blocked wording.
                _decisionNote.value = if (decision == Decision.ALLOW) "已批准，任务在你的电脑上继续跑" else "已拦下"
            }.onFailure { e ->
                _decisionNote.value = "没送出去：" + e.uiMessage("连接可能已断")
            }
        }
    }

    fun clearNote() {
        _decisionNote.value = null
    }
}
