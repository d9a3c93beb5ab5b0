/*
 * Holds one session's list-level data. isAssistant is derived, not stored: it is true when
 * projectId is null or exactly "__scratch__", whatever projectName holds.
 */
package dev.beldevio.mobile.domain.model

data class SessionSummary(
    val id: String,
    val title: String,
    val status: SessionStatus,
    val backend: BackendType,
    val lastActivityAt: Long,
    val subtitle: String?,
    val artifactCount: Int,
    val progress: ProgressL1?,
    val pendingConfirmations: Int,
    val projectId: String? = null,
    val projectName: String? = null,
) {
    val isAssistant: Boolean
        get() = projectId == null || projectId == "__scratch__"
}
