package dev.beldevio.mobile.agent

/**
 * Resultado de planificar el alta de un contacto.
 */
sealed interface ContactAddPlan {
    /** Pista de por qué no se puede guardar el contacto. */
    data class Bad(val hint: String) : ContactAddPlan

    /** Contacto listo para guardar. */
    data class Ok(val save: ContactSave) : ContactAddPlan
}
