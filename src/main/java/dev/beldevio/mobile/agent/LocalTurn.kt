package dev.beldevio.mobile.agent

/**
 * 跑过的一轮局部（user 问题 + 执行者过程 + 答句）。
 */
data class LocalTurn(
    /** 这轮的原始问句文本。 */
    val user: String?,
    /** 这轮问句旁的图片。 */
    val userImage: String?,
    /** 这轮开口时刻（epoch ms）；0=未打点。 */
    val userAt: Long,
    /** 过程气泡文本序列。 */
    val steps: List<String>,
    /** 答句文本序列。 */
    val body: List<String>,
    /** 这轮答句落定时刻（epoch ms）——与 [userAt] 配对算「想了 N 秒」；0=未打点。 */
    val lastAt: Long,
    /** 这轮的图说；空=这轮没有图说。 */
    val artifacts: List<LocalArtifact> = emptyList(),
) {
    /** 有过程可查。 */
    val hasProcess: Boolean get() = steps.isNotEmpty()

    /** 想了多久（开口→答句的整秒差）；无有效打点=null。 */
    val thinkingSecs: Int? get() =
        if (userAt > 0 && lastAt > 0 && lastAt >= userAt) ((lastAt - userAt) / 1000L).toInt() else null
}
