package dev.beldevio.mobile.agent

/**
 * A user-defined custom model: its endpoint, key and model string.
 * Whether a key exists is exposed via [hasKey].
 */
data class CustomModelDef(
    val id: String,
    val label: String,
    val baseUrl: String,
    val apiKey: String,
    /** The model string sent to the endpoint. */
    val model: String,
    val contextWindow: Int? = null,
    /** null = untested. */
    val supportsTasks: Boolean? = null,
    val supportNote: String? = null,
    /** The stored key exists but could not be read. */
    val keyUnreadable: Boolean = false,
    /** A key is stored. */
    val hasKey: Boolean = false,
    val billingType: ModelBilling = ModelBilling.PayAsYouGo,
)
