/*
 * Holds an editable provider/model draft whose fields are all read-only, so any change means
 * building a new instance.
 */
package dev.beldevio.mobile.state

import dev.beldevio.mobile.agent.ModelBilling
import dev.beldevio.mobile.agent.pickedModels

/** The in-progress provider/model draft. */
data class ModelDraft(
  val id: String,
  val isNew: Boolean,
  val provider: String,
  val billing: ModelBilling,
  val label: String,
  val baseUrl: String,
  val models: List<String>,
  val extraModels: String,
  val contextWindow: String,
  val apiKey: String,
  val hasStoredKey: Boolean,
) {
  /**
   * Recomputed from models and extraModels on every read, and left out of equals and copy because
   * it sits outside the constructor.
   */
  val picked: List<String> get() = pickedModels(models, extraModels)
}
