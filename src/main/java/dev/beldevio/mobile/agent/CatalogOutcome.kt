/*
 * A model catalog fetch yields either a list of model names or a failure reason.
 */
package dev.beldevio.mobile.agent

/** resultado da busca do catálogo de modelos */
sealed interface CatalogOutcome {
    data class Ok(val models: List<String>) : CatalogOutcome

    data class Failed(val reason: String) : CatalogOutcome
}
