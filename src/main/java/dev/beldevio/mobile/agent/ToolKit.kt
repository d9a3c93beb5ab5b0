/*
 * Indexes the given tools by name and uses that index for all work with the model: specs()
 * publishes their function-tool schemas, dispatch runs one call, and the ask and policy methods
 * decide how a call is shown and whether it needs confirming. A call whose name is not in the
 * index is rejected by dispatch, gets null from the policy lookups and falls back to its raw
 * arguments in askDetailOf. Each method parses the argument JSON on its own and reads a blank
 * string as an empty object.
 */
package dev.beldevio.mobile.agent

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.coroutines.cancellation.CancellationException

/**
 * 把一组 [LocalTool] 交给大脑去调用：给它什么工具列表它就暴露什么。
 */
class ToolKit(private val tools: List<LocalTool>) {

    /**
     * With duplicate tool names, associateBy keeps the last tool in the list.
     */
    private val byName: Map<String, LocalTool> = tools.associateBy { it.name }

    /** 至少有一个工具可用？ */
    fun hasAny() = byName.isNotEmpty()

    fun names(): List<String> = byName.keys.toList()

    /** 开给大脑看的工具清单（OpenAI function tool 格式）。 */
    fun specs(): JsonArray = buildJsonArray {
        byName.values.forEach { t ->
            add(buildJsonObject {
                put("type", "function")
                put("function", buildJsonObject {
                    put("name", t.name)
                    put("description", t.description)
                    put("parameters", buildJsonObject {
                        put("type", "object")
                        // Only type and properties are sent, with no required list, so the model
                        // may leave out any argument.
                        put("properties", t.params())
                    })
                })
            })
        }
    }

    fun has(name: String) = name in byName

    /** 执行一次大脑要的工具。失败永远是一句给人看的话。 */
    suspend fun dispatch(call: ToolCall): ToolResult {
        // The error lists the real tool names so the model can retry with one of them.
        val tool = byName[call.name] ?: return ToolResult.Failed(
            "本机没有叫「${call.name}」的工具。可用的是：" +
                byName.keys.joinToString("、") + "。要别的就照实告诉用户做不到。",
        )
        val args: JsonObject = try {
            // Valid JSON that is not an object, such as an array or a number, becomes an empty
            // object rather than a failure.
            Json.parseToJsonElement(call.argsJson.ifBlank { "{}" }) as? JsonObject
                ?: JsonObject(emptyMap())
        } catch (e: Throwable) {
            // Quotes at most 200 characters of the raw arguments so the message stays short.
            return ToolResult.Failed(
                "参数不是合法 JSON（收到：${call.argsJson.take(200)}）。请按 schema 重发一次，" +
                    "或者直接用一句话告诉用户缺了什么。",
            )
        }
        return try {
            // Any exception thrown by the tool becomes a Failed result, so dispatch does not throw
            // for tool errors.
            tool.run(args)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // 出错时把人话塞回去，让大脑能改口
            ToolResult.Failed(
                "执行「${tool.name}」时出错了：${e.javaClass.simpleName}: ${e.message ?: "无详情"}。" +
                    "可以换个做法，或照实说这一步没做成。",
            )
        }
    }

    /** 中文名；工具没给就用工具名。 */
    fun titleOf(call: ToolCall): String = byName[call.name]?.title ?: call.name

    /**
     * 人话版确认文案。
     * 参数没法结构化读出时，用参数原样兜底。
     */
    fun askDetailOf(call: ToolCall): String {
        // An unknown tool or arguments that don't parse to an object both fall back to the k=v
        // text from readableArgs.
        val tool = byName[call.name] ?: return readableArgs(call.argsJson)
        val args = runCatching { Json.parseToJsonElement(call.argsJson.ifBlank { "{}" }) }
            .getOrNull() as? JsonObject
            ?: return readableArgs(call.argsJson)
        return tool.askDetail(args)
    }

    /** 标题和确认文案一起算好。 */
    fun askOf(call: ToolCall) = ToolAsk(titleOf(call), askDetailOf(call))

    fun policyOf(name: String): ToolPolicy? = byName[name]?.policy

    /** 这一次具体调用的策略；参数读不出时用工具的默认策略。 */
    fun policyOfCall(call: ToolCall): ToolPolicy? {
        val tool = byName[call.name] ?: return null
        val args = runCatching { Json.parseToJsonElement(call.argsJson.ifBlank { "{}" }) }
            .getOrNull() as? JsonObject ?: return tool.policy
        return tool.policyFor(args)
    }
}
