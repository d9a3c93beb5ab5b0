/*
 * Maps each legal document to a fixed slug and back, and builds its page URL from that slug. It
 * also decides whether a link should stay in the in-app reader; every URL from legalUrlOf passes
 * that check.
 */
package dev.beldevio.mobile.feature.settings

import java.net.URI
import java.util.Locale

// “应用内阅读正式法律文档”的纯逻辑：文档 ↔ 官网路径，以及外链是否由应用内页签承接。

const val LEGAL_SLUG_PRIVACY = "privacy"
const val LEGAL_SLUG_TERMS = "terms"

/** 文档 → 官网 slug。 */
fun legalSlugOf(doc: LegalDoc): String = when (doc) {
    LegalDoc.PRIVACY -> LEGAL_SLUG_PRIVACY
    LegalDoc.TERMS -> LEGAL_SLUG_TERMS
}

/** 官网 slug → 文档；未知返回 null。 */
fun legalDocOf(slug: String?): LegalDoc? = when (slug) {
    LEGAL_SLUG_PRIVACY -> LegalDoc.PRIVACY
    LEGAL_SLUG_TERMS -> LegalDoc.TERMS
    else -> null
}

fun legalUrlOf(doc: LegalDoc): String =
    "https://legal-docs.example/legal/${legalSlugOf(doc)}"

/**
 * 应用内 WebView 是否承接该链接：仅 https 且主机属于官网才在端内打开；
 * 其他一律走系统浏览器。
 */
fun readerStaysInApp(target: String?): Boolean {
    if (target.isNullOrBlank()) return false
    // A string that URI rejects, such as one containing a space, is treated as external instead of
    // throwing.
    val uri = runCatching { URI(target) }.getOrNull() ?: return false
    if (!uri.scheme.equals("https", ignoreCase = true)) return false
    val host = uri.host?.lowercase(Locale.ROOT) ?: return false
    return host in setOf("legal-docs.example", "www.legal-docs.example")
}
