package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.SearchHit
import okhttp3.Request

/** 一条搜索线路：名字、要发的请求、把响应解析成 hits 的函数。 */
internal class Endpoint(
    val name: String,
    val request: Request,
    val parse: (String) -> List<SearchHit>,
    /** 请求本身是否已按新鲜度过滤 */
    val freshVerified: Boolean,
)
