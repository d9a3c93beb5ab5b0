/*
 * Models a remote channel's connection as three fixed states plus Closed, which carries a reason
 * and an optional retry delay.
 */
package dev.beldevio.mobile.core

/** 远程通道的连接生命周期（与业务状态分离）。 */
sealed interface TransportState {
    data object Idle : TransportState
    data object Connecting : TransportState
    data object Open : TransportState
    /** 已断开；[why] 为原因，[retryIn] 可为空。 */
    data class Closed(val why: String, val retryIn: Long?) : TransportState
}
