/*
 * Registers a dispose-only hook for the scanner screen: when it leaves composition the torch is
 * switched off, the shared camera state is cleared, and the scanner is closed, with errors
 * swallowed.
 */
package dev.beldevio.mobile.feature.connect

import androidx.camera.core.Camera
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import com.google.mlkit.vision.barcode.BarcodeScanner

/**
 * 离开扫码页即关掉手电 —— dispose 里**同步**收尾：关手电、清空摄像头、关闭扫码器，各步出错都吞掉。
 */
@Composable
internal fun QrScannerDisposeTorch(
    cameraState: MutableState<Camera?>,
    scanner: BarcodeScanner,
) {
    DisposableEffect(Unit) {
        onDispose {
            runCatching { cameraState.value?.cameraControl?.enableTorch(false) }
            // Cleared only after the torch call, which still needs the held camera.
            cameraState.value = null
            runCatching { scanner.close() }
        }
    }
}
