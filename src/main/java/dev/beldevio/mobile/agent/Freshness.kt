/*
 * Pairs each time window with a label and each engine's filter value.
 */
package dev.beldevio.mobile.agent

/**
 * 搜索结果的时效性筛选。
 * - label：显示名；
 * - bing：Bing 的时间筛选值 `ex1:"ez1/2/3/4"`；
 * - ddg：DDG 的时间筛选值；
 * - baiduSpan：百度侧的时间跨度（秒）。
 */
enum class Freshness(val label: String, val bing: String, val ddg: String, val baiduSpan: Long) {
    Day("最近 24 小时", "ex1:\"ez1\"", "d", 86_400L),
    Week("最近一周", "ex1:\"ez2\"", "w", 604_800L),
    /**
     * Month counts 30 days (30 × 86,400 s) and Year counts 365 days.
     */
    Month("最近一个月", "ex1:\"ez3\"", "m", 2_592_000L),
    Year("最近一年", "ex1:\"ez4\"", "y", 31_536_000L),
}
