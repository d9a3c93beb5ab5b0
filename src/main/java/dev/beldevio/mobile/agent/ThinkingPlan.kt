package dev.beldevio.mobile.agent

import kotlinx.serialization.json.JsonObject

/** The thinking plan for one call: [params] go on the wire, and [echoReasoning] tells whether the provider needs
 * its own reasoning content sent back on later rounds. */
data class ThinkingPlan(val params: JsonObject, val echoReasoning: Boolean)
