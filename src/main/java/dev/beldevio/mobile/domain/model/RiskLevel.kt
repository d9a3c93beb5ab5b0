/*
 * Ranks risk in three levels, declared from least to most severe.
 */
package dev.beldevio.mobile.domain.model

enum class RiskLevel { INFO, WARN, DESTRUCTIVE }
