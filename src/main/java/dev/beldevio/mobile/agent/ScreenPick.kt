/*
 * Outcome of picking a row by name or number: exactly one, several candidates, none, or a query
 * that cannot be used as a name.
 */
package dev.beldevio.mobile.agent

/** 按名字 / 行号点选一格的结果。 */
sealed interface ScreenPick {
    data class One(val row: ScreenRow) : ScreenPick
    data class Several(val rows: List<ScreenRow>) : ScreenPick
    data class None(val hint: String) : ScreenPick
    data class Bad(val hint: String) : ScreenPick
}
