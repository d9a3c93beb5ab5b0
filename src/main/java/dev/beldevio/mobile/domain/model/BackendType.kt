/*
 * Closed choice between the two backend kinds, desktop and cloud.
 */
package dev.beldevio.mobile.domain.model

enum class BackendType { DESKTOP, CLOUD }
