package dev.beldevio.mobile.data.update

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.data.store.UpdateStoreImpl
import dev.beldevio.mobile.feature.update.UpdatePhase
import dev.beldevio.mobile.feature.update.UpdateUiState
import dev.beldevio.stubs.update.UpdateStub
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UpdateGateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val stub = UpdateStub(apkSize = 4 * 1024 * 1024, chunkDelayMs = 15)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gate = UpdateGate(app, UpdateChecker(stub.api), UpdateStoreImpl(app), UpdateDownloader(), scope)
    private val today = "2026-03-01"

    @After fun close() {
        scope.cancel()
        stub.close()
    }

    private suspend fun until(test: (UpdateUiState) -> Boolean) = withTimeout(20_000) { gate.state.first(test) }

    @Test
    fun checkDownloadWithProgressThenInstallAfterThePermissionStep() = runBlocking<Unit> {
        assertEquals("v0.2.0", gate.checkOnce(today)!!.tag)
        gate.startDownload()
        // Progress shows part-way, against the file's size.
        val mid = until { it.done > 0 && it.done < it.total }
        assertEquals(stub.apkSize.toLong(), mid.total)
        val ready = until { it.phase == UpdatePhase.Ready }
        assertEquals(stub.apkSize.toLong(), ready.done)

        // Not allowed to install yet: the settings page for it opens first.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        gate.install(today)
        assertEquals(UpdatePhase.NeedPermission, gate.state.value.phase)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // Back from it still without the permission: nothing happens.
        gate.resumeInstallIfGranted(today)
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        gate.resumeInstallIfGranted(today)
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("dev.beldevio.mobile.updatefiles", install.data!!.authority)
        assertNull(gate.state.value.notice)
    }

    @Test
    fun cancelReturnsToIdleAndSnoozeHoldsForTheDay() = runBlocking<Unit> {
        // A day of its own: the store outlives the test before it, whose install counts as prompted.
        val today = "2026-03-05"
        assertNotNull(gate.checkOnce(today))
        gate.startDownload()
        until { it.done > 0 }
        gate.cancelDownload()
        val idle = until { it.phase == UpdatePhase.Idle }
        assertEquals(0L, idle.done)
        assertFalse(File(app.getExternalFilesDir(null), "update/BeldeVio-0.2.0.apk").exists())

        // "Later": banner gone, no prompt again today for this version, but tomorrow again.
        gate.dismiss(today)
        assertNull(gate.state.value.notice)
        withTimeout(5_000) { while (UpdateStoreImpl(app).last() != (today to "0.2.0")) Thread.sleep(20) }
        assertNull(gate.checkOnce(today))
        assertTrue(gate.checkOnce("2026-03-06") != null)
    }
}
