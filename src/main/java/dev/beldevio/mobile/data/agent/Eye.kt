/*
 * Outcome of obtaining the RbEye service: either the ready service, or a ToolResult handed back
 * unchanged.
 */
package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.feature.access.RbEye

/** 取服务的结果：要么拿到服务，要么一句停话原样交回。 */
internal sealed interface Eye {
    data class Ready(val service: RbEye) : Eye
    data class Stop(val result: ToolResult) : Eye
}
