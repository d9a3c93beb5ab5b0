/*
 * Serializable class with no properties, so instances carry no data when encoded.
 */
package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

@Serializable
class AutomationFetch
