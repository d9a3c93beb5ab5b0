/*
 * Models the outcome of an action as a sealed type, so a `when` over it must handle Done, Failed
 * and Rejected.
 */
package dev.beldevio.mobile.agent

/**
 * 一次动作的结果：回给兔子的话、是否有变化、账本行和随之留下的文件。
 */
sealed interface ToolResult {
    /**
     * Every outcome carries this, so callers can read the reply text without first checking which
     * case they hold.
     */
    val content: String

    /** 成了：回给兔子这段；changed=false 表示什么都没动。 */
    data class Done(
        override val content: String,
        val changed: Boolean = true,
        val ledgerLine: String? = null,
        val artifact: ArtifactNote? = null,
    ) : ToolResult

    /** 不成：回给兔子；correctable 表示她能否改了再试。 */
    data class Failed(
        override val content: String,
        val correctable: Boolean = true,
    ) : ToolResult

    /** 被拒绝的动作。 */
    data class Rejected(override val content: String) : ToolResult
}
