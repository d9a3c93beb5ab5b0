package dev.beldevio.mobile.agent

/** resultado da interpretação de um cancelamento de lembrete */
sealed interface CancelParse {
    /** registro encontrado, com a fala a dizer */
    data class Ok(val row: ReminderRow, val hasAdvance: Boolean, val said: String) : CancelParse

    /** não interpretado; [hint] explica o motivo */
    data class Bad(val hint: String) : CancelParse
}
