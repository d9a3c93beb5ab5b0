/*
 * Lets a note lookup hand back either the note to act on or a finished ToolResult that ends the
 * call.
 */
package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.RawNote
import dev.beldevio.mobile.agent.ToolResult

// 定位的结果:要么找到了可用的笔记,要么带着结果就此停下。
internal sealed interface Target {
    data class Ready(val note: RawNote) : Target
    data class Stop(val result: ToolResult) : Target
}
