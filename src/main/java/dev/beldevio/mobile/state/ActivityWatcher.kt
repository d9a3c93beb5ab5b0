/*
 * Suspends while it collects the gateway's activity flow for taskId and applies the updates for
 * the session id.
 */
package dev.beldevio.mobile.state

private class ActivityWatcher(
    private val model: HomeViewModel,
    private val taskId: String,
    private val id: String
) {
    suspend fun watch() {
        model.gateway.activity(taskId).collect(ActivityFlowCollector(model, id))
    }
}
