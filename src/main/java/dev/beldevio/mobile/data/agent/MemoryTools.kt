package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.domain.repo.LocalMemoryStore

/**
 * Builds the two local-memory agent tools over [LocalMemoryStore].
 */
fun memoryTools(store: LocalMemoryStore): List<LocalTool> =
    listOf(RememberLocal(store), ForgetLocal(store))
