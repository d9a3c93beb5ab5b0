/*
 * The two empty states of the local list: no records, or no search match.
 */
package dev.beldevio.mobile.feature.drawer

enum class LocalEmptyKind { NO_RECORDS, NOT_FOUND }
