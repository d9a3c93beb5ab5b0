/*
 * Defines the string codes that name each message kind, each spelled exactly like its constant,
 * plus ALL, a list holding all 25 codes once each. Because they are const vals, the codes can be
 * used as when-branch labels and annotation arguments. ALL follows its own order, not the
 * declaration order below.
 */
package dev.beldevio.runner.contract

/**
 * Message type codes.
 */
object MessageType {
    // Pairing & lifecycle
    const val hello = "hello"
    const val helloAck = "helloAck"
    const val heartbeat = "heartbeat"
    const val pushTokenRegister = "pushTokenRegister"

    // Task lifecycle
    const val listSessions = "listSessions"
    const val sessionSnapshot = "sessionSnapshot"
    const val startTask = "startTask"
    const val taskAck = "taskAck"
    const val cancelTask = "cancelTask"
    const val resumeTask = "resumeTask"
    const val taskResumed = "taskResumed"

    // Progress / drill-down
    const val progressL1 = "progressL1"
    const val activityL2 = "activityL2"
    const val diffL3 = "diffL3"
    const val activityFetch = "activityFetch"
    /**
     * artifactFetch is declared among the drill-down codes, but in ALL it is listed with the
     * artifact codes.
     */
    const val artifactFetch = "artifactFetch"

    // Confirmations
    const val confirmRequest = "confirmRequest"
    const val confirmResponse = "confirmResponse"
    const val confirmResolved = "confirmResolved"
    /**
     * automationFetch is declared among the confirmation codes, but in ALL it is listed next to
     * the automation codes.
     */
    const val automationFetch = "automationFetch"

    // Artifacts
    const val artifactsList = "artifactsList"
    const val artifactChunk = "artifactChunk"

    // Automations
    const val automationsList = "automationsList"
    const val automationToggle = "automationToggle"

    /**
     * error belongs to no group and is the last entry in ALL.
     */
    const val error = "error"

    /** All message types. */
    val ALL: List<String> = listOf(
        hello, helloAck, heartbeat, pushTokenRegister,
        listSessions, sessionSnapshot,
        startTask, taskAck, cancelTask, resumeTask, taskResumed,
        progressL1, activityL2, activityFetch, diffL3,
        confirmRequest, confirmResponse, confirmResolved,
        artifactsList, artifactFetch, artifactChunk,
        automationFetch, automationsList, automationToggle,
        error,
    )
}
