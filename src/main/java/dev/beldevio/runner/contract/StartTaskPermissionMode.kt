/*
 * Lists the serializable permission modes, encoded by their declared names, such as acceptEdits.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class StartTaskPermissionMode { ask, acceptEdits, plan, bypass }
