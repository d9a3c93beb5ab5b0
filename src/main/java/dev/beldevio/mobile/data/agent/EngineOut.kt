package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.SearchHit

/** 一次搜索的结果：命中，以及引擎当时是否不可用。 */
internal data class EngineOut(val hits: List<SearchHit>, val down: Boolean)
