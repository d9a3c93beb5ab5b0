/*
 * Contract for a locally run tool: each tool must give a name, a description and a default policy.
 * The ask-card title and detail, the parameter schema and the per-call policy all have defaults a
 * tool may override, and run does the real work.
 */
package dev.beldevio.mobile.agent

import android.hardware.camera2.CameraAccessException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/** 约束接口：每个工具只做入参 schema + 真实执行，名字/描述由接口强制给。 */
interface LocalTool {
    val name: String
    val description: String
    val policy: ToolPolicy

    /** 问你 ask 卡上显示的短语；默认就是工具名。 */
    val title: String get() = name

    /**
     * 问你 ask 卡那一行的解释（默认透传可读入参 [readableArgs]）。
     */
    fun askDetail(args: JsonObject): String = readableArgs(args.toString())

    /** 入参 schema；默认无入参。 */
    fun params(): JsonObject = buildJsonObject {}

    /**
     * 该调用实际适用的策略；默认见 [policy]，工具可据入参复写。
     */
    fun policyFor(args: JsonObject): ToolPolicy = policy

    /**
     * 真实执行。
     */
    @Throws(CameraAccessException::class)
    suspend fun run(args: JsonObject): ToolResult
}
