package dev.beldevio.mobile.data.store

import dev.beldevio.mobile.agent.ModelBilling
import kotlinx.serialization.Serializable

/**
 * A stored model definition.
 *
 *  - [keyBlob] holds the stored API key; it is empty when no key is stored.
 *
 *  - [contextWindow], [supportsTasks] and [supportNote] are optional and
 *    start out null.
 *
 *  - [billingType] defaults to [ModelBilling.PayAsYouGo].
 */
@Serializable
internal data class ModelRecord(
    val id: String,
    val label: String,
    val baseUrl: String,
    val model: String,
    val contextWindow: Int? = null,
    val supportsTasks: Boolean? = null,
    val supportNote: String? = null,
    val keyBlob: String = "", // "" = no key stored
    val billingType: ModelBilling = ModelBilling.PayAsYouGo,
)
