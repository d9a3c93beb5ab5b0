/*
 * Gives a serializable choice between desktop and cloud, encoded by constant name.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
enum class StartTaskTargetBackend { desktop, cloud }
