package dev.beldevio.mobile.agent

/** 一条搜索结果。 */
data class SearchHit(val title: String, val url: String, val snippet: String)
