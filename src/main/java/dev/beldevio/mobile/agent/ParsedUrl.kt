package dev.beldevio.mobile.agent

/** URL 解析出的主机/路径/查询。 */
internal data class ParsedUrl(val host: String, val path: String, val query: String)
