/*
 * Pure helpers: planQuotePick decides the quote, and composeWithQuote merges it with the draft
 * into the message.
 */
package dev.beldevio.mobile.feature.home

/**
 * 「引用」一段文字进草案的决策（纯函数，无 Android 依赖）。
 *
 * - `q` 归一化为去首尾空白后的 [raw]。
 * - `q` 为空 → 无可引用 → [QuotePick.NothingToQuote]。
 * - [current] 已等于该引用（归一化比较）→ [QuotePick.Already]。
 * - 否则 → [QuotePick.Picked]（携带归一化引用）。
 */
internal fun planQuotePick(current: String?, raw: String): QuotePick {
    val q = raw.trim()
    if (q.isEmpty()) return QuotePick.NothingToQuote
    // Example: current " hi " and raw "hi" both trim to "hi", giving Already; a null current never
    // matches.
    if (current?.trim() == q) return QuotePick.Already
    return QuotePick.Picked(q)
}

/**
 * 把引用 [quoted] 与用户当前草案 [text] 合成 `message`（**纯函数**）。两者均先去首尾空白。
 *
 * - 有引用、有草案 → `引用：<quoted>` + 空行 + 草案。
 * - 有引用、无草案 → `引用：<quoted>`。
 * - 无引用 → 草案；草案也空 → null。
 */
internal fun composeWithQuote(quoted: String?, text: String): String? {
    val draft = text.trim()
    val q = quoted?.trim().orEmpty()
    // Example: quoted null and text "  " give null; quoted "a" and text "b" give 引用：a, a blank
    // line, then b.
    if (q.isEmpty()) return draft.ifEmpty { null }
    if (draft.isEmpty()) return "引用：$q"
    return "引用：$q\n\n$draft"
}
