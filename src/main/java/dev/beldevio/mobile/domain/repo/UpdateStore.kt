/*
 * Reads and writes one update-check record. last returns a pair of nullables, so callers must handle
 * the no-record case.
 */
package dev.beldevio.mobile.domain.repo

/**
 * The update-check record store. [last] is the date and version of the last check; the two
 * fields are written together by [record].
 */
interface UpdateStore {
    suspend fun last(): Pair<String?, String?>

    suspend fun record(
        date: String,
        version: String,
    )
}
