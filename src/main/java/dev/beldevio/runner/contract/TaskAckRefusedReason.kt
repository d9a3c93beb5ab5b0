/*
 * Refusal reasons for TaskAck; each constant serializes by its name exactly as written.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class TaskAckRefusedReason { backendOffline, busy, capabilityMissing, quotaExceeded, invalidContext, notPaired }
