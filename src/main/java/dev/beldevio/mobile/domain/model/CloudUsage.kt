/*
 * Holds credits used and the credit limit for a plan, both as Doubles.
 */
package dev.beldevio.mobile.domain.model

data class CloudUsage(val plan: String, val creditsUsed: Double, val creditsLimit: Double)
