package dev.beldevio.mobile.feature.connect

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import dev.beldevio.mobile.R
import dev.beldevio.mobile.data.gateway.DesktopGateway
import dev.beldevio.mobile.data.store.IdentityStoreImpl
import dev.beldevio.mobile.data.store.TrustedDesktopStoreImpl
import dev.beldevio.mobile.designsystem.BeldeVioTheme
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.RouteKind
import dev.beldevio.mobile.feature.awaitReal
import dev.beldevio.mobile.feature.awaitText
import dev.beldevio.mobile.state.ConnectViewModel
import dev.beldevio.stubs.qr.ShadowBarcodeScanning
import dev.beldevio.stubs.qr.ShadowImagesMedia
import dev.beldevio.stubs.runner.RunnerStub
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

/**
 * The connect screen and its scanner fallback, wired as the connect route wires them, over the
 * real gateway and view model against the runner stand-in; ML Kit's scanner is the ZXing stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowBarcodeScanning::class, ShadowImagesMedia::class], qualifiers = "w400dp-h2000dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConnectScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: ComponentActivity
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val stub = RunnerStub(stepMs = 40).start()
    private lateinit var trusted: TrustedDesktopStoreImpl
    private lateinit var gateway: DesktopGateway

    private fun str(id: Int, vararg args: Any) = activity.getString(id, *args)

    @Before
    fun setUp() = runBlocking {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        ShadowBarcodeScanning.register(activity)
        val identities = IdentityStoreImpl(activity).also { it.clear() }
        trusted = TrustedDesktopStoreImpl(activity).also { it.clear() }
        gateway = DesktopGateway(scope, identities = identities, trustedStore = trusted)
    }

    @After
    fun tearDown() {
        stub.stop()
        scope.cancel()
    }

    /** The connect route's body: the screen, or the scanner fallback while scanning. */
    private fun show(scanningAtStart: Boolean): ConnectViewModel {
        val vm = ConnectViewModel(gateway, trusted = trusted)
        activity.setContent {
            BeldeVioTheme(darkTheme = true) {
                val state by vm.state.collectAsState()
                var scanning by remember { mutableStateOf(scanningAtStart) }
                if (scanning) {
                    ScanFallbackScreen(
                        onClose = { scanning = false },
                        onManualPayload = { vm.scanResult(it) },
                        prefillPayload = state.prefillPayload,
                        message = state.message,
                        onMessageShown = { vm.dismissMessage() },
                        boundName = state.boundName,
                        onClearBound = { vm.clearBound(); scanning = false },
                    )
                } else {
                    ConnectScreen(
                        state = state,
                        onBack = {},
                        onScan = { scanning = true },
                        onDismissMessage = { vm.dismissMessage() },
                        onDisconnect = { vm.disconnect() },
                        onForgetDesktop = { vm.forgetDesktop(it) },
                    )
                }
            }
        }
        return vm
    }

    private fun pairedScreen(): ConnectViewModel {
        runBlocking { gateway.pairByQrCode(stub.pairingCode()) }
        return show(scanningAtStart = false).also { rule.awaitText(str(R.string.conn_disconnect)) }
    }

    @Test
    fun pairsByPastedCode() {
        val vm = show(scanningAtStart = true)
        rule.onAllNodesWithText(str(R.string.qr_go_paste))[0].performClick()
        rule.onNodeWithContentDescription(str(R.string.conn_pair_code_desc)).performTextInput(stub.pairingCode())
        rule.onNodeWithText(str(R.string.conn_connect_btn)).performClick()
        rule.awaitReal { vm.state.value.connection is ConnectionState.Connected }
        rule.mainClock.advanceTimeBy(1_100)
        // Bound: the fallback steps back to the connect screen, which names the desktop as trusted.
        rule.awaitText(str(R.string.conn_trusted_sub))
        rule.onNodeWithText(str(R.string.conn_disconnect)).assertExists()
    }

    @Test
    fun pairsByQrPictureFromTheAlbum() {
        val picture = File(activity.cacheDir, "pair.png")
        qrPng(stub.pairingCode(), picture)
        val vm = show(scanningAtStart = true)
        rule.onNodeWithText(str(R.string.qr_album_pick)).performClick()
        val shadow = shadowOf(activity)
        val pick = shadow.nextStartedActivityForResult
        assertTrue(pick.intent.action == Intent.ACTION_GET_CONTENT)
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        rule.awaitReal { vm.state.value.connection is ConnectionState.Connected }
        rule.mainClock.advanceTimeBy(1_100)
        rule.awaitText(str(R.string.conn_trusted_sub))
    }

    @Test
    fun showsRouteStatus() {
        val vm = pairedScreen()
        val lan = vm.state.value.routes.first { it.kind == RouteKind.LAN }
        rule.onNodeWithText(str(R.string.conn_routes_section)).assertExists()
        // The LAN row reads its kind, its state and the desktop's address.
        rule.onNodeWithContentDescription(
            str(R.string.conn_route_desc, str(R.string.conn_route_lan), str(R.string.conn_route_connected), lan.detail),
        ).assertExists()
        rule.onNodeWithContentDescription(
            str(R.string.conn_route_desc, str(R.string.conn_route_cloud), str(R.string.conn_route_unconfig), ""),
        ).assertExists()
    }

    @Test
    fun forgetsTrustedDesktop() {
        pairedScreen()
        rule.onNodeWithText(str(R.string.conn_forget)).performClick()
        rule.awaitText(str(R.string.conn_trusted_empty))
        assertTrue(runBlocking { trusted.load() }.isEmpty())
    }

    @Test
    fun disconnects() {
        val vm = pairedScreen()
        rule.onNodeWithText(str(R.string.conn_disconnect)).performClick()
        rule.awaitReal { vm.state.value.connection !is ConnectionState.Connected }
        rule.awaitText(str(R.string.conn_offline_title))
    }

    @Test
    fun blankCodeIsRefused() {
        show(scanningAtStart = true)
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
