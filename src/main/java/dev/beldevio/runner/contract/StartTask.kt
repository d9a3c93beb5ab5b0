/*
 * Start-task request: only instruction and clientRequestId are required, and the other fields
 * default to null when absent.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
data class StartTask(
  val instruction: String,
  val clientRequestId: String,
  val sessionId: String? = null,
  val targetBackend: StartTaskTargetBackend? = null,
  val context: StartTaskContext? = null,
  val permissionMode: StartTaskPermissionMode? = null,
)
