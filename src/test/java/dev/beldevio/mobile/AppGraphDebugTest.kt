package dev.beldevio.mobile

import androidx.test.core.app.ApplicationProvider
import dev.beldevio.mobile.domain.model.AuthCall
import dev.beldevio.stubs.cloud.CloudStub
import dev.beldevio.stubs.update.UpdateStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = BeldeVioApp::class)
class AppGraphDebugTest {
    private val app: BeldeVioApp = ApplicationProvider.getApplicationContext()

    @Test
    fun debugFilePointsCloudAndUpdatesAtTheStandIns() = runBlocking<Unit> {
        CloudStub(log = {}).use { cloud ->
            UpdateStub().use { releases ->
                AppGraph.debugFile(app).writeText("""{ "cloudBase": "${cloud.base}", "updateApi": "${releases.api}" }""")
                val graph = AppGraph.create(app)
                assertTrue(graph.cloud.captcha() is AuthCall.Ok)
                assertEquals(releases.tag, graph.updates.checkOnce("2026-03-01")!!.tag)
            }
        }
    }
}
