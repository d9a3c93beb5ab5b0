package dev.beldevio.mobile.state

import org.junit.Assert.assertEquals
import org.junit.Test

class SessionRestoreTest {
    @Test
    fun restorePlanFollowsTheListAndTheFallbackFlag() {
        assertEquals(RestorePlan.Idle, planSessionRestore(null, listOf("a"), allowFallback = true))
        assertEquals(RestorePlan.Hit("a"), planSessionRestore("a", listOf("b", "a"), allowFallback = false))
        assertEquals(RestorePlan.Wait, planSessionRestore("a", emptyList(), allowFallback = true))
        assertEquals(RestorePlan.Fallback, planSessionRestore("a", listOf("b"), allowFallback = true))
        assertEquals(RestorePlan.Wait, planSessionRestore("a", listOf("b"), allowFallback = false))
    }
}
