/*
 * Suspends while it collects the gateway's diff flow for taskId into a DiffCollector bound to id.
 */
package dev.beldevio.mobile.state

internal class DiffWatcher(private val model: HomeViewModel, private val taskId: String, private val id: String) {
    suspend fun watch() {
        model.gateway.diff(taskId).collect(DiffCollector(model, id))
    }
}
