package dev.beldevio.mobile.agent

val MODEL_PRESETS: List<ModelPreset> = listOf(
    ModelPreset("DeepSeek", "https://api.deepseek.com/v1",
        models = listOf("deepseek-flash", "deepseek-v4-pro"),
        contextWindow = 1_048_576),
    ModelPreset("Kimi", "https://api.moonshot.cn/v1",
        models = listOf("kimi-k3"),
        contextWindow = 1_048_576),
    ModelPreset("智谱", "https://open.bigmodel.cn/api/paas/v4",
        planBaseUrl = "https://open.bigmodel.cn/api/coding/paas/v4",
        models = listOf("glm-5.3", "glm-5.3-flash", "glm-5.2"),
        contextWindow = 1_048_576),
    ModelPreset("通义", "https://dashscope.aliyuncs.com/compatible-mode/v1",
        planBaseUrl = "https://token-plan.cn-beijing.maas.aliyuncs.com/compatible-mode/v1",
        models = listOf("qwen3.8-max", "qwen3.7-plus", "qwen3.7-max"),
        contextWindow = 1_048_576),
    ModelPreset("小米", "https://api.xiaomimimo.com/v1",
        planBaseUrl = "https://token-plan-cn.xiaomimimo.com/v1",
        models = listOf("mimo-v2.6-flash", "mimo-v2.6-pro"),
        contextWindow = 1_048_576),
)

/** 该预设是否支持 Token Plan（有专用地址）。 */
fun presetHasPlan(preset: ModelPreset): Boolean = preset.planBaseUrl != null

/** 预设当前生效的地址：方案模式下优先取 Token Plan 专用地址，否则按量付费地址。 */
fun presetUrl(preset: ModelPreset, billing: ModelBilling): String =
    if (billing == ModelBilling.TokenPlan && preset.planBaseUrl != null) preset.planBaseUrl
    else preset.baseUrl

/** 按 base url 反查模型来源，匹配不到返回 null。 */
fun matchPreset(baseUrl: String): ModelPreset? {
    val u = baseUrl.trim().trimEnd('/').lowercase()
    if (u.isEmpty()) return null
    // Both billing modes are checked so either address matches; for a preset without a plan URL,
    // presetUrl falls back to baseUrl, so both sides test the same address.
    return MODEL_PRESETS.firstOrNull { presetUrl(it, ModelBilling.PayAsYouGo).trimEnd('/').lowercase() == u ||
        presetUrl(it, ModelBilling.TokenPlan).trimEnd('/').lowercase() == u }
}

/** base url 是否属于该预设（按量付费或 Token Plan 任一命中）。 */
fun presetHits(preset: ModelPreset, baseUrl: String): Boolean {
    val u = baseUrl.trim().trimEnd('/').lowercase()
    if (u.isEmpty()) return false
    return preset.baseUrl.trimEnd('/').lowercase() == u ||
        preset.planBaseUrl?.trimEnd('/')?.lowercase() == u
}

/** 解析「当前模型来源」：优先按 provider 标签匹配，
 * 其次按 base url 反查，都没有则 null。 */
fun currentPreset(provider: String, baseUrl: String): ModelPreset? =
    MODEL_PRESETS.firstOrNull { it.label == provider } ?: matchPreset(baseUrl)

/** base url 是否属于内置地址（某家预设的按量付费或 Token Plan 地址，或内置前缀）。
 * 留空 → true；否则仅当命中内置地址或前缀时返回 true。 */
fun urlIsPreset(url: String): Boolean {
    val u = url.trim().trimEnd('/').lowercase()
    // A blank URL counts as built-in here, whereas matchPreset and presetHits reject it.
    if (u.isEmpty()) return true
    for (p in MODEL_PRESETS) {
        if (p.baseUrl.trimEnd('/').lowercase() == u) return true
        // A missing plan URL becomes an empty string, which cannot equal u because u is non-empty
        // at this point.
        if ((p.planBaseUrl ?: "").trimEnd('/').lowercase() == u) return true
    }
    val builtinPrefixes = listOf("https://token-plan", "https://dashscope.",
        "https://open.bigmodel.cn/api/coding/")
    return builtinPrefixes.any { u.startsWith(it.trimEnd('/').lowercase()) }
}

/** 选中模型 ∪ extra 中以逗号/空白分隔的补充（按出现序去重）。 */
fun pickedModels(sel: List<String>, extra: String): List<String> =
    (sel + extra.split(Regex("[,，\\s]+")).map { it.trim() }.filter { it.isNotEmpty() }).distinct()

/** 依次生成 count 个新模型 id，每个都避开已有的和本轮已生成的。 */
fun newModelIds(existing: Collection<String>, count: Int, seed: Long): List<String> {
    // Each generated id is added to this copy before the next call, so later ids avoid earlier
    // ones, and existing itself is not changed. The second argument is i plus seed, so seed 5 with
    // count 3 passes 5, 6 and 7.
    val taken = existing.toMutableList()
    return (0 until count).map { i ->
        newModelId(taken, i + seed).also { taken.add(it) }
    }
}
