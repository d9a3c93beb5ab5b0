/*
 * Sealed result of looking up installed apps by name, so a when over it must handle all four
 * outcomes.
 */
package dev.beldevio.mobile.agent

/**
 * 点名找一个装好的 app 的结果。
 * - [One]：恰好一个；
 * - [Several]：多个；
 * - [None]：没有，附一句提示；
 * - [Bad]：请求不合格，附一句提示。
 */
sealed interface AppPick {
    data class One(val entry: AppEntry) : AppPick
    data class Several(val entries: List<AppEntry>) : AppPick
    data class None(val hint: String) : AppPick
    data class Bad(val hint: String) : AppPick
}
