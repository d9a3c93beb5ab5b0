package dev.beldevio.mobile.feature.home

/**
 * 「复制到电脑」入口的**显隐判定**纯函数：可复制、有处理句柄且草案非空白时返回钮文案，否则返回 null（不出钮）。
 *
 * @param copyable 是否可复制
 * @param draft 计划草案
 * @param hasHandler 是否有处理句柄
 * @return 钮文案（非 null 出钮），或 null（不出）。
 */
internal fun hintCopyDraftLabel(copyable: Boolean, draft: String, hasHandler: Boolean): String? = if (copyable && hasHandler && draft.isNotBlank()) "复制到电脑" else null
