package dev.beldevio.mobile.agent

import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ScreenLogicTest {
    private fun button(text: String, x: Int = 0) =
        ScreenNode("Button", text, null, null, true, false, false, false, true, null, false, ScreenBounds(x, 0, x + 10, 10), emptyList())

    @Test
    fun budgetStopsAtTheStepCapAndTheStallCapWithStallFirst() {
        assertNull(screenBudgetSaid(SCREEN_STEP_MAX - 1, SCREEN_STALL_MAX - 1))
        assertTrue(screenBudgetSaid(SCREEN_STEP_MAX, 0)!!.contains("到上限了"))
        assertTrue(screenBudgetSaid(SCREEN_STEP_MAX + 5, SCREEN_STALL_MAX)!!.startsWith("连续 3 次"))
    }

    @Test
    fun unchangedComparesLooksWithCountsNotPositions() {
        assertTrue(screenUnchanged(listOf(button("OK", 0)), listOf(button("OK", 50))))
        assertFalse(screenUnchanged(listOf(button("OK"), button("OK")), listOf(button("OK"))))
        assertFalse(screenUnchanged(listOf(button("OK")), listOf(button("OK").copy(enabled = false))))
    }
}
