/*
 * Captures every argument of QrScannerViewContent, so a caller that only holds a Composer and an
 * Int can invoke it again, for example on recomposition, with the same inputs.
 */
package dev.beldevio.mobile.feature.connect

import androidx.camera.core.Camera
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.lifecycle.LifecycleOwner

import com.google.mlkit.vision.barcode.BarcodeScanner
import dev.beldevio.mobile.feature.home.rerun
import dev.beldevio.mobile.feature.home.updateChangedFlags

/** [QrScannerViewContent] 的柯里化：(Composer, Int) -> Unit，用于重组时重新调用。 */
class QrScannerContent(
    private val onBack: () -> Unit,
    private val scanner: BarcodeScanner,
    private val onCameraReady: (Camera?) -> Unit,
    private val onResult: (String) -> Unit,
    private val onFailure: (Throwable) -> Unit,
    private val lifecycleOwner: LifecycleOwner,
    private val modifier: Modifier,
    private val flags: Int,
    private val defaults: Int,
) : (Composer, Int) -> Unit {
    /**
     * Only the Composer and the changed value come from each call; the other nine values stay
     * fixed for this object's lifetime.
     */
    override fun invoke(c: Composer, changed: Int) = c.rerun(updateChangedFlags(flags or 1)) {
        QrScannerViewContent(onBack, scanner, onCameraReady, onResult, onFailure, lifecycleOwner, modifier)
    }
}
