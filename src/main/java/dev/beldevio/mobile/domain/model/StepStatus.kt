/*
 * Lists the five states a single step can be in. Nothing here orders them or converts them from
 * text.
 */
package dev.beldevio.mobile.domain.model

enum class StepStatus {
    PENDING,
    RUNNING,
    OK,
    FAILED,
    SKIPPED,
}
