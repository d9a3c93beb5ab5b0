/*
 * Makes a test call to one user-defined model and returns a verdict on whether it works.
 */
package dev.beldevio.mobile.domain.repo

import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.agent.ProbeVerdict

/**
 * "Model çalışıyor mu?" denemesi.
 */
interface ModelProbe {
    suspend fun probe(def: CustomModelDef): ProbeVerdict
}
