/*
 * Works out which provider family a base URL and model belong to, then turns a requested thinking
 * level into the extra JSON fields for one request. planThinking calls thinkFamilyOf, gets the
 * family's capabilities from capsOf, and writes a toggle, an effort name and a clamped token
 * budget into one object. Each of these is written only when the capabilities define it. The
 * result also flags whether earlier reasoning must be sent back on later rounds.
 */
package dev.beldevio.mobile.agent

import java.util.Locale
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Qwen's `thinking_budget` per level, in tokens. It is clamped to the request's maxTokens before it is sent. */
private val QWEN_BUDGET = mapOf(
    ThinkLevel.LOW to 4096,
    ThinkLevel.MEDIUM to 12288,
    ThinkLevel.HIGH to 24576,
    ThinkLevel.MAX to 38912,
)

/** Per-family thinking capabilities in one table. [ThinkFamily.Unknown] gets none, so it is sent no thinking params. */
private fun capsOf(family: ThinkFamily): ThinkingCaps? = when (family) {
    // DeepSeek and Moonshot share this table, and MEDIUM has no effort name in it, so a MEDIUM
    // request still turns thinking on but sends no reasoning_effort.
    ThinkFamily.DeepSeek -> ThinkingCaps(
        levels = listOf(ThinkLevel.LOW, ThinkLevel.HIGH, ThinkLevel.MAX),
        toggle = ThinkToggle.ThinkingType,
        effortMap = mapOf(ThinkLevel.LOW to "low", ThinkLevel.HIGH to "high", ThinkLevel.MAX to "max"),
    )
    ThinkFamily.Moonshot -> ThinkingCaps(
        levels = listOf(ThinkLevel.LOW, ThinkLevel.HIGH, ThinkLevel.MAX),
        toggle = ThinkToggle.ThinkingType,
        effortMap = mapOf(ThinkLevel.LOW to "low", ThinkLevel.HIGH to "high", ThinkLevel.MAX to "max"),
    )
    ThinkFamily.Zhipu -> ThinkingCaps(
        levels = listOf(ThinkLevel.LOW, ThinkLevel.MEDIUM, ThinkLevel.HIGH, ThinkLevel.MAX),
        toggle = ThinkToggle.ThinkingType,
        // MEDIUM and HIGH both map to "high".
        effortMap = mapOf(
            ThinkLevel.LOW to "low", ThinkLevel.MEDIUM to "high",
            ThinkLevel.HIGH to "high", ThinkLevel.MAX to "max",
        ),
    )
    // MiMo only gets the thinking toggle; it has no effort levels.
    ThinkFamily.Mimo -> ThinkingCaps(levels = emptyList(), toggle = ThinkToggle.ThinkingType)
    // Qwen is driven by a token budget instead of an effort name.
    ThinkFamily.Qwen -> ThinkingCaps(
        levels = listOf(ThinkLevel.LOW, ThinkLevel.MEDIUM, ThinkLevel.HIGH, ThinkLevel.MAX),
        toggle = ThinkToggle.EnableThinking,
        budgetMap = QWEN_BUDGET,
    )
    ThinkFamily.Unknown -> null
}

/** Resolves the family by substring markers found in the current preset's label, the base URL or the model name,
 * all lowercased. Families are tried in a fixed order; the first one with a matching marker wins. */
fun thinkFamilyOf(baseUrl: String, model: String): ThinkFamily {
    // When no preset is found or it has no label, the label stays empty, so only the base URL and
    // the model can match.
    val label = currentPreset("", baseUrl)?.label?.lowercase(Locale.ROOT) ?: ""
    val base = baseUrl.lowercase(Locale.ROOT)
    val modelLow = model.lowercase(Locale.ROOT)
    fun hit(needle: String) = needle in label || needle in base || needle in modelLow
    return when {
        // The order settles overlaps: a model named "glm-qwen" matches Zhipu before Qwen is ever
        // checked.
        hit("deepseek") -> ThinkFamily.DeepSeek
        hit("moonshot") || hit("kimi") -> ThinkFamily.Moonshot
        hit("bigmodel") || hit("glm") || hit("zhipu") -> ThinkFamily.Zhipu
        hit("xiaomimimo") || hit("mimo") -> ThinkFamily.Mimo
        hit("dashscope") || hit("aliyuncs") || hit("qwen") || hit("tongyi") -> ThinkFamily.Qwen
        else -> ThinkFamily.Unknown
    }
}

/** Builds the thinking plan for one request. A null [level] falls back to the family's [ThinkingCaps.default]. */
fun planThinking(baseUrl: String, model: String, level: ThinkLevel?, maxTokens: Int): ThinkingPlan {
    val family = thinkFamilyOf(baseUrl, model)
    // An Unknown family returns here before the level is read, so any level is ignored and
    // echoReasoning is false.
    val caps = capsOf(family) ?: return ThinkingPlan(buildJsonObject {}, false)
    val at = level ?: caps.default
    val params = buildJsonObject {
        when (caps.toggle) {
            // ThinkingType writes "thinking": {"type": "enabled"}, EnableThinking writes
            // "enable_thinking": true, and a null toggle writes neither.
            ThinkToggle.ThinkingType -> putJsonObject("thinking") {
                put("type", "enabled")
            }
            ThinkToggle.EnableThinking -> put("enable_thinking", true)
            null -> Unit
        }
        // Effort is only sent when the family has a name for the level.
        caps.effortMap[at]?.let { put("reasoning_effort", it) }
        // Only a level with a budget entry adds thinking_budget. For Qwen at HIGH with maxTokens
        // 8192, the budget of 24576 is cut to 8192, while maxTokens 30000 leaves it at 24576.
        clampBudget(caps.budgetMap[at], maxTokens)?.let { put("thinking_budget", it) }
    }
    // Only MiMo needs its reasoning echoed back on later rounds.
    return ThinkingPlan(params, echoReasoning = family == ThinkFamily.Mimo)
}

/** Keeps the thinking budget within the request's [maxTokens]. */
private fun clampBudget(budget: Int?, maxTokens: Int): Int? = budget?.coerceAtMost(maxTokens)
