package dev.beldevio.mobile.feature.notify

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.domain.model.PairedIdentity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BeldeVioApp::class)
class KeepAliveTest {
    private val app: BeldeVioApp = ApplicationProvider.getApplicationContext()
    private val graph get() = app.graph

    private suspend fun pair() = graph.identities.save(
        PairedIdentity("ep", "es", "kp", "ks", "dep", "dkp", java.util.Base64.getEncoder().encodeToString(ByteArray(32)), "Desk", "ws://127.0.0.1:9", 1L),
    )

    @Test
    fun onStartsTheServiceWithItsNotificationAndTheStopActionTurnsItOff() = runBlocking<Unit> {
        pair()
        graph.keepAlive.setEnabled(true)
        KeepAlive.align(app, graph)
        val start = shadowOf(app).nextStartedService
        assertEquals(RemoteKeepAliveService::class.java.name, start.component!!.className)

        // Run it as the system would: it goes foreground with the link notification.
        val service = Robolectric.buildService(RemoteKeepAliveService::class.java, start).create().startCommand(0, 1).get()
        assertEquals(45987, shadowOf(service).lastForegroundNotificationId)
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // The notification's stop action: switch stored off, service stopped.
        service.onStartCommand(Intent(app, RemoteKeepAliveService::class.java).setAction("dev.beldevio.mobile.action.STOP_KEEP_ALIVE"), 0, 2)
        withTimeout(5_000) { graph.keepAlive.enabled().first { !it } }
        val stopped = withTimeout(5_000) {
            var i: Intent? = null
            while (i == null) { Thread.sleep(20); i = shadowOf(app).nextStoppedService }
            i
        }
        assertEquals(RemoteKeepAliveService::class.java.name, stopped.component!!.className)
    }

    @Test
    fun offOrUnpairedStopsTheService() = runBlocking<Unit> {
        graph.keepAlive.setEnabled(true)
        KeepAlive.align(app, graph)   // never paired
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(RemoteKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        pair()
        graph.keepAlive.setEnabled(false)
        KeepAlive.align(app, graph)
        assertNull(shadowOf(app).nextStartedService)
        assertEquals(RemoteKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }
}
