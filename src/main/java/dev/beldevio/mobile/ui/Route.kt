/*
 * Holds the string keys that name each navigation destination; two of them are patterns with a
 * braced placeholder, and a builder function next to each fills that placeholder with a real
 * value.
 */
package dev.beldevio.mobile.ui

/**
 * Stable nav-graph route keys.
 */
object Route {
    const val LOGIN = "login"
    const val CONNECT = "connect"

    /** The HOME screen route. */
    const val HOME = "home"
    const val RULES = "rules"
    const val AUTOMATIONS = "automations"

    /** The session ARTIFACTS route pattern + its arg key. Build a live one with [artifacts]. */
    const val SESSION_ARG = "sessionId"
    /**
     * The braced segment repeats SESSION_ARG's value, so the argument is found under that key;
     * artifacts("abc") yields "artifacts/abc".
     */
    const val ARTIFACTS = "artifacts/{sessionId}"

    fun artifacts(sessionId: String): String = "artifacts/$sessionId"

    /** Settings route. */
    const val SETTINGS = "settings"

    /** Local-model management route. */
    const val LOCAL_MODELS = "localModels"

    /** Local-memory controls route. */
    const val LOCAL_MEMORY = "localMemory"

    /** Notifications route. */
    const val NOTIFICATIONS = "notifications"

    /** Legal-docs route pattern (a `doc` ARG). Build a live one with [legal]. */
    const val LEGAL_ARG = "doc"
    const val LEGAL = "legal/{doc}"
    /**
     * legal("terms") yields "legal/terms", which fits the LEGAL pattern with "terms" under
     * LEGAL_ARG.
     */
    fun legal(doc: String): String = "legal/$doc"

    /** Account route. */
    const val ACCOUNT = "account"

    /** About route. */
    const val ABOUT = "about"
}
