/*
 * Runs the picked image through pairingCodeFromImage and turns the outcome into UI state. It
 * always clears albumBusy, then either submits the code or sets a hint string resource.
 */
package dev.beldevio.mobile.feature.connect

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import com.google.mlkit.vision.barcode.BarcodeScanner

import dev.beldevio.mobile.R
import dev.beldevio.mobile.core.FrameLog

/** 相册选图识码：解码后复位 albumBusy；命中则置位 scanned 并经 [onScanned] 就地提交，
 *  取图失败或未读出码时设置 albumHint。 */
internal suspend fun scanAlbumImage(
    haptic: HapticFeedback, onScanned: (String) -> Unit, context: Context, uri: Uri,
    scanner: BarcodeScanner, albumBusy: MutableState<Boolean>,
    albumHint: MutableState<Int?>, scanned: MutableState<Boolean>,
) {
    // Any exception thrown by pairingCodeFromImage becomes a failure result, so it is shown as the
    // fail hint instead of propagating.
    val pairingCode = runCatching { pairingCodeFromImage(context, uri, scanner) }
    // Cleared before branching, so every outcome (failure, hit or empty) ends the busy state.
    albumBusy.value = false
    when {
        pairingCode.isFailure -> {
            FrameLog.note("相册识码取图失败：${pairingCode.exceptionOrNull()?.message}")
            albumHint.value = R.string.qr_album_fail
        }
        // A success that holds null means no code was read, and it falls through to the else
        // branch.
        pairingCode.getOrNull() != null -> {
            val code = pairingCode.getOrNull()!!
            // scanned is set before onScanned runs, so the scan is already marked done when the
            // code is submitted.
            scanned.value = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // Only the code's length is logged, not its content.
            FrameLog.note("相册识码命中 rbpair 码（长度 ${code.length}），就地提交")
            onScanned(code)
        }
        else -> {
            FrameLog.note("相册识码未读出 rbpair 码（图已解码，结果集为空）")
            albumHint.value = R.string.qr_album_none
        }
    }
}
