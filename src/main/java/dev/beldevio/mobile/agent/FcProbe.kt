/*
 * Checks whether a chat model can make function calls. request builds a two-message prompt and a
 * one-tool spec. The caller sends them, inspects the reply, and passes what it saw to verdict.
 * verdict checks request errors first, then missing calls, then unparsed arguments.
 */
package dev.beldevio.mobile.agent

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Function-calling capability check.
 *
 * Sends one tiny request with a `probe_ping` tool and requires a real
 * tool call in the reply; [verdict] turns what came back into a [ProbeVerdict].
 */
object FcProbe {
    /** Name of the single probe tool. */
    const val PROBE_TOOL = "probe_ping"

    /** Messages + the single-tool spec. */
    fun request(): Pair<List<ChatMsg>, JsonArray> {
        // The system message demands one probe_ping call and rules out a text-only answer; the
        // user message asks for that call with note set to hello.
        val messages = listOf(
            ChatMsg.system("你在接受一次能力测试。必须调用一次工具 probe_ping，不要只用文字回答。"),
            ChatMsg.user("请调用 probe_ping，note 填 hello。"),
        )
        // Uses the type/function/parameters shape with a single string property, note, which is
        // not listed as required.
        val tool = buildJsonObject {
            put("type", "function")
            putJsonObject("function") {
                put("name", PROBE_TOOL)
                put("description", "能力测试用：原样回一句")
                putJsonObject("parameters") {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("note") { put("type", "string") }
                    }
                }
            }
        }
        return messages to JsonArray(listOf(tool))
    }

    /**
     * Decide the verdict from what came back.  [sawCalls] = at least one
     * tool call arrived; [sawArgs] = its JSON arguments parsed; [errorHint]
     * = the request failed, so the answer is unknown.
     */
    fun verdict(sawCalls: Boolean, sawArgs: Boolean, errorHint: String? = null): ProbeVerdict = when {
        // Order matters: an error wins even when calls arrived, so verdict(true, true, "timeout")
        // yields Unknown.
        errorHint != null -> ProbeVerdict.Unknown(errorHint)   // couldn't tell
        !sawCalls -> ProbeVerdict.Unsupported("这个模型不接受工具调用，跑不了本地任务（它会一直说话但一步都不做）。换一个支持 function calling 的。")
        !sawArgs -> ProbeVerdict.Supported("能发起工具调用，但参数不是规整 JSON，偶发一步要多试一次。")
        else -> ProbeVerdict.Supported(null)
    }
}
