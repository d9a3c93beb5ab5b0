package dev.beldevio.mobile.agent

/** 名称的命中方式：完全相同或部分匹配。 */
enum class NameRank { Exact, Partial }
