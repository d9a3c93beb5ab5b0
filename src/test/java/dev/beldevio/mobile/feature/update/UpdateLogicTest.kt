package dev.beldevio.mobile.feature.update

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateLogicTest {

    @Test
    fun versionsCompareBySegments() {
        assertTrue(isNewerVersion("v3.0.44", "3.0.43"))
        assertTrue(isNewerVersion("3.0.10", "3.0.9"))
        assertTrue(isNewerVersion("3.0.1", "3.0"))
        assertFalse(isNewerVersion("3.0", "3.0.0"))
        assertFalse(isNewerVersion("V3.0.43", "3.0.43"))
        assertFalse(isNewerVersion("3.0.42", "3.0.43"))
        // An unreadable tag never counts as newer.
        assertFalse(isNewerVersion("3.1-beta", "3.0"))
        assertFalse(isNewerVersion("", "3.0"))
    }

    @Test
    fun promptOncePerDayPerVersion() {
        assertTrue(shouldPrompt("v0.2.0", "0.1.2", null, null, "2026-01-02"))
        assertFalse(shouldPrompt("v0.2.0", "0.1.2", "2026-01-02", "0.2.0", "2026-01-02"))
        assertTrue(shouldPrompt("v0.2.0", "0.1.2", "2026-01-01", "0.2.0", "2026-01-02"))
        assertTrue(shouldPrompt("v0.3.0", "0.1.2", "2026-01-02", "0.2.0", "2026-01-02"))
        assertFalse(shouldPrompt("v0.1.2", "0.1.2", null, null, "2026-01-02"))
    }

    @Test
    fun bannerVisibility() {
        assertTrue(updateBannerVisible(UpdatePhase.Idle, hidden = false))
        assertFalse(updateBannerVisible(UpdatePhase.Idle, hidden = true))
        assertFalse(updateBannerVisible(UpdatePhase.Downloading, hidden = true))
        assertFalse(updateBannerVisible(UpdatePhase.Failed, hidden = true))
        // Ready and NeedPermission show even after "later".
        assertTrue(updateBannerVisible(UpdatePhase.Ready, hidden = true))
        assertTrue(updateBannerVisible(UpdatePhase.NeedPermission, hidden = true))
    }

    @Test
    fun installStepAndProgressText() {
        assertEquals(InstallStep.AskPermission, installStepOf(26, false))
        assertEquals(InstallStep.Install, installStepOf(26, true))
        assertEquals(InstallStep.Install, installStepOf(25, false))
        assertEquals("50% · 1.5 / 3.0 MB", progressText(1_572_864, 3_145_728))
        assertEquals("0%", progressText(100, 0))
    }
}
