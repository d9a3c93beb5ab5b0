package dev.beldevio.mobile.data.agent

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.agent.ToolCall
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.stubs.web.WebStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WebToolsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stub = WebStub().start()
    private val kit = ToolKit(listOf(WebSearch(app), WebFetch(app)))

    @Before
    fun pointAtStubOnline() {
        // Robolectric's default network lacks the internet capability that offlineReason asks for.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        File(app.getExternalFilesDir(null), "rd-debug.json").writeText("""{ "webBase": "${stub.base}" }""")
    }

    @After
    fun stopStub() = stub.stop()

    private fun call(name: String, args: String) = runBlocking { kit.dispatch(ToolCall("c1", name, args)) }

    private fun engines() = stub.requests.map { it.substringBefore(' ') }

    @Test
    fun englishSearchWithFreshnessAsksBingThenDuckDuckGoAndRanksDuckDuckGoFirst() {
        val r = call("web_search", """{"query":"harbour bridge","freshness":"一周"}""")
        assertTrue(r.content, r is ToolResult.Done)
        assertEquals(listOf("bing", "ddg"), engines())
        assertTrue(stub.requests[0], stub.requests[0].contains("filters=ex1:\"ez2\""))
        assertTrue(stub.requests[1], stub.requests[1].contains("df=w"))
        // The page both engines list appears once; DuckDuckGo's own hits come before Bing's.
        assertEquals(1, Regex("en.wikipedia.org/wiki/harbour_bridge").findAll(r.content).count())
        assertTrue(r.content.indexOf("ddg result 5") in 0 until r.content.indexOf("bing result 2"))
        assertTrue(r.content.contains("Bing：5 条；DuckDuckGo：5 条"))
    }

    @Test
    fun chineseSearchAsks360ThenBaiduWhenTooFewAndKeeps360First() {
        stub.hitCount["so"] = 2
        val r = call("web_search", """{"query":"杭州 天气"}""")
        assertTrue(r.content, r is ToolResult.Done)
        assertEquals(listOf("so", "baidu"), engines())
        assertEquals(1, Regex("en.wikipedia.org").findAll(r.content).count())
        assertTrue(r.content.indexOf("so 第 2 条") in 0 until r.content.indexOf("baidu 第 2 条"))
        assertTrue(r.content.contains("360：2 条；百度：5 条"))
    }

    @Test
    fun englishSearchStopsAtBingWhenItHasEnough() {
        assertTrue(call("web_search", """{"query":"harbour bridge"}""") is ToolResult.Done)
        assertEquals(listOf("bing"), engines())
    }

    @Test
    fun engineVerificationPageIsSkippedAndBothDownIsReportedAsTransport() {
        stub.challenged += "bing"
        val r = call("web_search", """{"query":"harbour bridge"}""")
        assertTrue(r.content, r is ToolResult.Done)
        assertTrue(r.content, r.content.contains("Bing：要人机验证，被拦下了"))
        assertTrue(r.content.contains("ddg result 1"))
        assertFalse(r.content.contains("bing result"))

        stub.challenged += "ddg"
        val down = call("web_search", """{"query":"harbour bridge"}""")
        assertTrue(down is ToolResult.Failed)
        assertTrue(down.content, down.content.startsWith("搜索通路当前不可用") && down.content.contains("HTTP 202"))
    }

    @Test
    fun fetchGivesTitleDateAndArticleText() {
        val r = call("web_fetch", """{"url":"https://news.example.com/article"}""")
        assertTrue(r.content, r is ToolResult.Done)
        val c = r.content
        assertTrue(c, c.contains("标题：Harbour bridge reopens after repairs | Example News"))
        assertTrue(c.contains("Engineers replaced 240 cable anchors & resurfaced both lanes"))
        assertTrue(c.contains("- Cyclists get a separate lane."))
        assertTrue(c.contains("页面自述发布日期：2025-03-14"))
        assertFalse(c.contains("tracking code") || c.contains("World") || c.contains("Copyright"))
    }

    @Test
    fun guardRefusesLocalNonWebAndDownloadAddresses() {
        for ((url, why) in listOf(
            "http://192.168.1.5/admin" to "局域网",
            "http://localhost:45987/" to "局域网",
            "file:///sdcard/notes.txt" to "只读 http",
            "https://user:pw@news.example.com/" to "账号密码",
            "https://news.example.com/app.apk" to "不下载文件",
        )) {
            val r = call("web_fetch", """{"url":"$url"}""")
            assertTrue("$url: ${r.content}", r is ToolResult.Failed && r.content.startsWith("这个网址不能读") && why in r.content)
        }
    }

    @Test
    fun challengeScriptOnlyAndBinaryPagesAreRefused() {
        assertTrue(call("web_fetch", """{"url":"https://news.example.com/verify"}""").content.contains("人机验证"))
        call("web_fetch", """{"url":"https://news.example.com/app"}""").content.let { assertTrue(it, it.contains("提不出正文")) }
        assertTrue(call("web_fetch", """{"url":"https://news.example.com/report.pdf"}""").content.contains("不是文字页面"))
    }
}
