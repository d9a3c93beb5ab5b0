/*
 * Packages every camera-binding argument into an object that can be called with just a Context, so
 * a caller that supplies the Context later still runs bindCamera with all the captured callbacks.
 */
package dev.beldevio.mobile.feature.connect

import android.content.Context

import androidx.camera.core.Camera
import androidx.lifecycle.LifecycleOwner

import com.google.mlkit.vision.barcode.BarcodeScanner

import java.util.concurrent.ExecutorService

/** [bindCamera] 的柯里化：(Context) -> Unit。 */
class CameraBinder(
    private val analyzerExecutor: ExecutorService,
    private val lifecycleOwner: LifecycleOwner,
    private val onCameraReady: (Camera?) -> Unit,
    private val scanner: BarcodeScanner,
    private val onReset: () -> Unit,
    private val onResult: (String) -> Unit,
    private val onFailure: (Throwable) -> Unit,
) : (Context) -> Unit {
    /**
     * Passes the stored values in bindCamera's parameter order, with the Context last.
     */
    override fun invoke(ctx: Context) = bindCamera(analyzerExecutor, lifecycleOwner, onCameraReady, scanner, onReset, onResult, onFailure, ctx)
}
