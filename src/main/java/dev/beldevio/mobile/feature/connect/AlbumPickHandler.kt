/*
 * Turns a picked image Uri into a coroutine that runs scanAlbumImage, so the suspending scan does
 * not block whoever delivers the Uri.
 */
package dev.beldevio.mobile.feature.connect

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback

import com.google.mlkit.vision.barcode.BarcodeScanner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 相册选图回调：在 [scope] 中启动相册识码。 */
class AlbumPickHandler(
    private val scope: CoroutineScope,
    private val albumBusy: MutableState<Boolean>,
    private val albumHint: MutableState<Int?>,
    private val haptic: HapticFeedback,
    private val onScanned: (String) -> Unit,
    private val context: Context,
    private val scanner: BarcodeScanner,
    private val scanned: MutableState<Boolean>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        // Each call launches its own coroutine in scope, so cancelling scope cancels a scan in
        // progress; albumBusy is cleared inside scanAlbumImage, not here.
        scope.launch { scanAlbumImage(haptic, onScanned, context, uri, scanner, albumBusy, albumHint, scanned) }
    }
}
