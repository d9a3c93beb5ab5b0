package dev.beldevio.mobile.agent

import dev.beldevio.stubs.web.WebPages
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class WebLogicTest {
    private val q = "R&D tax"
    private val wiki = "https://en.wikipedia.org/wiki/R%26D_tax"

    private fun check(hits: List<SearchHit>, engine: String) {
        assertEquals(hits.toString(), 3, hits.size)
        assertEquals(SearchHit("$q - $engine result 1", wiki, hits[0].snippet), hits[0])
        assertTrue(hits[0].snippet, hits[0].snippet.endsWith("Result 1 about $q, updated March 2025."))
        assertEquals("https://news.example.com/$engine/R%26D-tax/2", hits[1].url)
    }

    @Test
    fun bingUnwrapsItsClickRedirect() = check(parseBing(WebPages.bing(q, 3)), "bing")

    @Test
    fun ddgSkipsTheAdAndUnwrapsUddg() = check(parseDdg(WebPages.ddg(q, 3)), "ddg")

    @Test
    fun baiduTakesTheRealAddressFromMu() = check(parseBaidu(WebPages.baidu(q, 3)), "baidu")

    @Test
    fun so360TakesTheRealAddressFromDataMdurl() = check(parseSo360(WebPages.so(q, 3)), "so")

    @Test
    fun searchPageIssueFlagsStatusChallengeAndPagesWithoutTheQuery() {
        assertNull(searchPageIssue(q, WebPages.bing(q, 3), 200))
        assertTrue(searchPageIssue(q, WebPages.ddg(q, 3), 202)!!.contains("202"))
        assertTrue(searchPageIssue(q, "<title>百度安全验证</title>", 200)!!.contains("人机验证"))
        // A query that itself holds a word of the block lists still reads as a result page.
        assertNull(searchPageIssue("验证码", "<title>验证码 - 搜索</title><body>验证码 是什么</body>", 200))
        assertTrue(searchPageIssue(q, "<title>Home</title><body>Welcome</body>", 200)!!.contains("不像结果页"))
    }

    @Test
    fun offTopicWhenMostTopHitsMissTheQueryTerms() {
        val on = SearchHit("杭州天气预报", "https://a.example/1", "今天晴")
        val off = SearchHit("Weather in Paris", "https://b.example/2", "sunny")
        assertEquals(false, looksOffTopic("杭州 天气", listOf(on, on.copy(url = "https://a.example/2"), off)))
        assertEquals(true, looksOffTopic("杭州 天气", listOf(on, off, off)))
    }

    @Test
    fun freshnessTakesWordsInBothLanguagesAndRejectsOthers() {
        assertEquals(FreshParse.Set(Freshness.Week), parseFreshness("一周"))
        assertEquals(FreshParse.Set(Freshness.Day), parseFreshness(" Day "))
        assertEquals(FreshParse.Unset, parseFreshness(""))
        assertTrue(parseFreshness("soon") is FreshParse.Bad)
    }
}
