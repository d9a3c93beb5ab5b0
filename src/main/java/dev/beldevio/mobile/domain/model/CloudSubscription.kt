/*
 * Holds a subscription's plan and status as plain strings; periodEnd may be null.
 */
package dev.beldevio.mobile.domain.model

data class CloudSubscription(val plan: String, val status: String, val periodEnd: String?)
