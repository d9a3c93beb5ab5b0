/*
 * Renders the connect destination, choosing between the normal screen and the scanner fallback
 * from a scanning flag passed in from outside this class. Both screens read the same connectState,
 * and messages are dismissed through the view model. Only this class sets the flag back to false,
 * in four places.
 */
package dev.beldevio.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import dev.beldevio.mobile.feature.connect.ConnectScreen
import dev.beldevio.mobile.feature.connect.ScanFallbackScreen
import dev.beldevio.mobile.state.ConnectUiState
import dev.beldevio.mobile.state.ConnectViewModel

// The Connect screen, swapped for the scanner fallback while scanning. The
// scanner overlay owns the back press while it is up, clearing the bound
// desktop resets scanning and pops Connect off the stack, and scanning is
// reset when this destination leaves composition.
internal class AppRootConnectContent(
    private val connectVm: ConnectViewModel,
    private val nav: NavHostController,
    private val scanning: MutableState<Boolean>,
    private val connectState: State<ConnectUiState>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Keyed on Unit, the effect runs once per entry into composition. Because the flag lives
        // outside this class, it would otherwise stay true after leaving, and the overlay would
        // reappear on return.
        DisposableEffect(Unit) {
            onDispose { scanning.value = false }
        }
        // The handler is active only while the overlay is shown. Otherwise back presses go to
        // other handlers.
        BackHandler(enabled = scanning.value) { scanning.value = false }
        if (scanning.value) {
            // In onClearBound, the order clears the binding, drops the overlay and then leaves
            // Connect, so the fallback does not reappear later.
            ScanFallbackScreen(
                onClose = { scanning.value = false },
                onManualPayload = { connectVm.scanResult(it) },
                prefillPayload = connectState.value.prefillPayload,
                message = connectState.value.message,
                onMessageShown = { connectVm.dismissMessage() },
                boundName = connectState.value.boundName,
                onClearBound = {
                    connectVm.clearBound()
                    scanning.value = false
                    nav.popBackStack()
                },
            )
        } else {
            // onScan only flips the flag, and the next recomposition swaps in the fallback screen.
            ConnectScreen(
                state = connectState.value,
                onBack = { nav.popBackStack() },
                onScan = { scanning.value = true },
                onDismissMessage = { connectVm.dismissMessage() },
                onDisconnect = { connectVm.disconnect() },
                onForgetDesktop = { connectVm.forgetDesktop(it) },
            )
        }
    }
}
