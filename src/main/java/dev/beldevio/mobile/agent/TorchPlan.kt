/*
 * Sealed, so every torch plan is exactly Go or Bad.
 */
package dev.beldevio.mobile.agent

/** 兔子开关手电筒前算出的计划：Go 带开关状态和回话，Bad 带提示。 */
sealed interface TorchPlan {
    data class Go(val on: Boolean, val said: String) : TorchPlan
    data class Bad(val hint: String) : TorchPlan
}
