/*
 * Fetches a provider's list of models using the given API key and base URL.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.agent.CatalogOutcome

/**
 * Port (domain) — sağlayıcının model listesini çeker.
 */
interface ModelCatalog {
    suspend fun list(apiKey: String, baseUrl: String): CatalogOutcome
}
