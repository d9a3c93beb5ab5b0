package dev.beldevio.mobile.feature.connect

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.R
import dev.beldevio.mobile.domain.model.RouteKind
import dev.beldevio.mobile.domain.repo.PairingOutcome
import dev.beldevio.mobile.feature.awaitText
import dev.beldevio.mobile.feature.openFromSettings
import dev.beldevio.stubs.keystore.AndroidKeyStoreStub
import dev.beldevio.stubs.qr.ShadowBarcodeScanning
import dev.beldevio.stubs.qr.ShadowImagesMedia
import dev.beldevio.stubs.runner.RunnerStub
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * The connect screen and its scanner from MainActivity (settings → Connect computer), with the
 * app's gateway against the runner stand-in; ML Kit's scanner is the ZXing stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp", shadows = [ShadowBarcodeScanning::class, ShadowImagesMedia::class])
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConnectScreenTest {
    init { AndroidKeyStoreStub.install() }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val stub = RunnerStub(stepMs = 40).start()
    private val activity get() = rule.activity
    private val graph get() = (activity.application as BeldeVioApp).graph

    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    @After fun tearDown() = stub.stop()

    /** The trusted list is kept by a process-wide store: start each test without earlier pairings. */
    @Before fun forgetEarlierPairings() = runBlocking { graph.trusted.clear() }

    private fun openConnect() {
        ShadowBarcodeScanning.register(activity)
        rule.openFromSettings(str(R.string.settings_connect_device))
        rule.awaitText(str(R.string.conn_routes_section))
    }

    private fun pairedConnect() {
        assertTrue(runBlocking { graph.gateway.pairByQrCode(stub.pairingCode()) } is PairingOutcome.Bound)
        openConnect()
        rule.awaitText(str(R.string.conn_disconnect))
    }

    private fun pairByPaste() {
        rule.onNodeWithText(str(R.string.conn_scan_connect)).performClick()
        rule.onAllNodesWithText(str(R.string.qr_go_paste))[0].performClick()
        rule.onNodeWithContentDescription(str(R.string.conn_pair_code_desc)).performTextInput(stub.pairingCode())
        rule.onNodeWithText(str(R.string.conn_connect_btn)).performClick()
    }

    /** Once bound, the scanner steps back out of Connect; opened again, Connect lists the desktop. */
    private fun assertBoundAndTrusted() {
        rule.awaitText(str(R.string.conn_bound_reverting, "stub-desktop"))
        rule.mainClock.advanceTimeBy(1_100)
        rule.awaitText(str(R.string.settings_connect_device))
        rule.onNodeWithText(str(R.string.settings_connect_device)).performClick()
        rule.awaitText(str(R.string.conn_trusted_sub))
        rule.onNodeWithText(str(R.string.conn_disconnect)).assertExists()
    }

    @Test
    fun pairsByPastedCode() {
        openConnect()
        pairByPaste()
        assertBoundAndTrusted()
    }

    @Test
    fun pairsByQrPictureFromTheAlbum() {
        val picture = File(activity.cacheDir, "pair.png")
        qrPng(stub.pairingCode(), picture)
        openConnect()
        rule.onNodeWithText(str(R.string.conn_scan_connect)).performClick()
        rule.onNodeWithText(str(R.string.qr_album_pick)).performClick()
        val shadow = shadowOf(activity)
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        assertBoundAndTrusted()
    }

    @Test
    fun showsRouteStatus() {
        pairedConnect()
        val lan = runBlocking { graph.gateway.routes.first() }.first { it.kind == RouteKind.LAN }
        // The LAN row reads its kind, its state and the desktop's address; the cloud relay is not set up.
        rule.onNodeWithContentDescription(
            str(R.string.conn_route_desc, str(R.string.conn_route_lan), str(R.string.conn_route_connected), lan.detail),
        ).assertExists()
        rule.onNodeWithContentDescription(
            str(R.string.conn_route_desc, str(R.string.conn_route_cloud), str(R.string.conn_route_unconfig), ""),
        ).assertExists()
    }

    @Test
    fun forgetsTrustedDesktop() {
        openConnect()
        pairByPaste()
        assertBoundAndTrusted()
        rule.onNodeWithText(str(R.string.conn_forget)).performClick()
        rule.awaitText(str(R.string.conn_trusted_empty))
        assertTrue(runBlocking { graph.trusted.load() }.isEmpty())
    }

    @Test
    fun disconnects() {
        pairedConnect()
        rule.onNodeWithText(str(R.string.conn_disconnect)).performClick()
        rule.awaitText(str(R.string.conn_offline_title))
    }

    @Test
    fun blankCodeIsRefused() {
        openConnect()
        rule.onNodeWithText(str(R.string.conn_scan_connect)).performClick()
        rule.onAllNodesWithText(str(R.string.qr_go_paste))[0].performClick()
        rule.onNodeWithText(str(R.string.conn_connect_btn)).assertIsNotEnabled()
        rule.onNodeWithContentDescription(str(R.string.conn_pair_code_desc)).performTextInput("   ")
        rule.onNodeWithText(str(R.string.conn_connect_btn)).assertIsNotEnabled()
    }

    /** Writes [text] as a QR code picture, the way a screenshot of the desktop's code would be. */
    private fun qrPng(text: String, file: File) {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 480, 480)
        val px = IntArray(m.width * m.height) { i -> if (m[i % m.width, i / m.width]) 0xFF000000.toInt() else -1 }
        val bmp = Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
