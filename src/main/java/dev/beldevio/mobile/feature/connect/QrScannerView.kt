/*
 * The pairing scanner: a full-screen camera preview whose frames go through an ML Kit QR scanner,
 * with a close button, the torch, a pick-from-photos path and a way to the typed-code form. The
 * first frame or picked image that holds an rbpair: code is handed to onScanned once; a failed
 * pairing shows its message and offers to scan again. Camera permission, a missing camera and a
 * camera that fails to start each get their own card instead of the preview.
 */
package dev.beldevio.mobile.feature.connect

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.Window
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.ScanBackdrop
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.designsystem.infoBlue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** 扫码页上的主文字色（深底上的亮字）。 */
internal val ScanInk = Color(0xFFF2F3F7)

/** 扫码页上的次文字色。 */
internal val ScanInk2 = Color(0xFFA7ABB8)

/** 配对码的前缀：只认这种码。 */
private const val PAIR_PREFIX = "rbpair:"

/** 结果里第一条配对码（按原文，去首尾空白）；没有则 null。 */
private fun List<Barcode>.pairingCode(): String? =
    firstNotNullOfOrNull { b -> b.rawValue?.trim()?.takeIf { it.startsWith(PAIR_PREFIX) } }

/**
 * 扫码页。扫到 / 从相册读到配对码 → [onScanned]（只交一次，配对失败后可「重扫」）；
 * [onOpenFallback] 切到手输；[boundName] 非空时显示「已连接，正在返回」。
 */
@Composable
fun QrScannerView(
    onScanned: (String) -> Unit,
    onOpenFallback: () -> Unit,
    onBack: () -> Unit,
    boundName: String? = null,
    errorMessage: String? = null,
    onDismissError: () -> Unit = {},
) {
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // 只认二维码。
    val scanner = remember {
        BarcodeScanning.getClient(BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_QR_CODE).build())
    }
    val camera = remember { mutableStateOf<Camera?>(null) }
    val torchOn = remember { mutableStateOf(false) }
    val scanned = remember { mutableStateOf(false) }
    val albumBusy = remember { mutableStateOf(false) }
    val albumHint = remember { mutableStateOf<Int?>(null) }
    val status = remember { mutableStateOf(cameraStatusOf(context)) }
    QrScannerDisposeTorch(camera, scanner)

    // 深底页：状态栏图标改亮色，离页按真主题恢复。
    (context as? Activity)?.window?.let { window ->
        DisposableEffect(window) {
            applyIcons(window, true)
            onDispose { }
        }
        QrScannerDisposeStatusIcons(window, ::applyIcons)
    }

    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // 拒了且系统不再弹窗 → 只能去设置里开。
        status.value = when {
            granted -> CameraStatus.Ready
            (context as? Activity)?.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA) == false ->
                CameraStatus.PermissionPermanentlyDenied
            else -> CameraStatus.NoPermission
        }
    }
    val album = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            albumBusy.value = true
            albumHint.value = null
            AlbumPickHandler(scope, albumBusy, albumHint, haptic, onScanned, context, scanner, scanned)(uri)
        }
    }

    Box(Modifier.fillMaxSize().background(ScanBackdrop)) {
        when (val s = status.value) {
            CameraStatus.Ready, CameraStatus.Idle ->
                if (!scanned.value) {
                    QrScannerViewContent(
                        onBack = onBack,
                        scanner = scanner,
                        onCameraReady = { camera.value = it },
                        onResult = { code ->
                            // 分析线程可能连着几帧都读到同一张码：只交第一帧。
                            if (!scanned.value) {
                                scanned.value = true
                                haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                onScanned(code)
                            }
                        },
                        onFailure = { status.value = CameraStatus.Failed(R.string.qr_dead_generic) },
                        lifecycleOwner = lifecycleOwner,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            CameraStatus.NoPermission -> StatusCard(
                stringResource(R.string.qr_perm_title), stringResource(R.string.qr_perm_body),
                stringResource(R.string.qr_perm_action),
            ) { permission.launch(Manifest.permission.CAMERA) }
            CameraStatus.PermissionPermanentlyDenied -> StatusCard(
                stringResource(R.string.qr_perm_off_title), stringResource(R.string.qr_perm_off_body),
                stringResource(R.string.qr_perm_off_action),
            ) {
                context.startActivity(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
            CameraStatus.NoCamera -> StatusCard(
                stringResource(R.string.qr_no_camera_title), stringResource(R.string.qr_no_camera_body),
                stringResource(R.string.qr_go_paste), onOpenFallback,
            )
            is CameraStatus.Failed -> StatusCard(
                stringResource(R.string.qr_cam_dead_title), stringResource(s.reasonRes),
                stringResource(R.string.qr_cam_dead_action),
            ) { status.value = cameraStatusOf(context) }
        }

        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.systemBars).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ScanRoundTool(icon = RdIcon.Close, desc = stringResource(R.string.qr_close), isOn = false, onClick = onBack)
                Text(
                    stringResource(R.string.qr_page_desc), color = ScanInk,
                    style = LocalRdType.current.body.copy(fontWeight = FontWeight.SemiBold),
                )
            }
            Spacer(Modifier.weight(1f))
            // 进度：已连上 > 已读到码 > 对准提示。
            Text(
                when {
                    boundName != null -> stringResource(R.string.conn_bound_reverting, boundName)
                    scanned.value -> stringResource(R.string.qr_recognized)
                    albumBusy.value -> stringResource(R.string.qr_album_reading)
                    else -> stringResource(R.string.qr_put_code)
                },
                color = if (boundName != null) brand2 else ScanInk, style = LocalRdType.current.body,
            )
            albumHint.value?.let { Text(stringResource(it), color = ScanInk2, style = LocalRdType.current.caption) }
            if (errorMessage != null) {
                InfoBanner(
                    text = errorMessage,
                    color = if (pairingBannerDanger(errorMessage)) danger else infoBlue,
                    onDismiss = onDismissError,
                    actionLabel = if (scanned.value && boundName == null) stringResource(R.string.qr_rescan) else null,
                    // 重扫：放开「只交一次」，清掉这条消息。
                    onAction = { scanned.value = false; onDismissError() },
                )
            }
            TorchToggle(camera, haptic, torchOn)
            RdButton(
                label = stringResource(if (albumBusy.value) R.string.qr_album_reading else R.string.qr_album_pick),
                onClick = { album.launch("image/*") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !albumBusy.value && boundName == null,
            )
            RdButton(
                label = stringResource(R.string.qr_go_paste),
                onClick = onOpenFallback,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(stringResource(R.string.qr_paste_fallback_sub), color = ScanInk2, style = LocalRdType.current.faint)
        }
    }
}

/** 进页时的相机状态：没有相机 / 没授权 / 可开。 */
private fun cameraStatusOf(context: Context): CameraStatus = when {
    !context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) -> CameraStatus.NoCamera
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ->
        CameraStatus.NoPermission
    else -> CameraStatus.Ready
}

/** 取景区里的说明卡：标题、说明、一个动作。 */
@Composable
private fun StatusCard(title: String, body: String, action: String, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = ScanInk, style = LocalRdType.current.body.copy(fontWeight = FontWeight.SemiBold))
        Text(body, color = ScanInk2, style = LocalRdType.current.caption)
        RdButton(label = action, onClick = onAction, primary = true)
    }
}

/** 扫码页上的圆形工具钮（关闭、手电）。 */
@Composable
internal fun ScanRoundTool(icon: RdIcon, desc: String, isOn: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (isOn) ScanInk else Color(0x33FFFFFF))
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        RdGlyph(icon, if (isOn) ScanBackdrop else ScanInk, desc, Modifier.size(20.dp))
    }
}

/** 状态栏图标：深底（[dark] 为真）用亮图标，浅底用暗图标。 */
internal fun applyIcons(window: Window, dark: Boolean) {
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !dark
}

/**
 * 相机取景 + 逐帧识码。取景画面由 [PreviewView] 显示；识码用例由 [bindCamera] 绑到 [lifecycleOwner]；
 * 离页时关掉分析线程并解绑相机。
 */
@Composable
internal fun QrScannerViewContent(
    onBack: () -> Unit,
    scanner: BarcodeScanner,
    onCameraReady: (Camera?) -> Unit,
    onResult: (String) -> Unit,
    onFailure: (Throwable) -> Unit,
    lifecycleOwner: LifecycleOwner,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val analyzerExecutor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) { CameraProviderDisposer(analyzerExecutor, this, context) }
    val previewView = remember { PreviewView(context) }
    LaunchedEffect(Unit) {
        CameraBinder(
            analyzerExecutor, lifecycleOwner, onCameraReady, scanner,
            onReset = { onCameraReady(null) }, onResult = onResult, onFailure = onFailure,
        )(context)
        // 取景用例另绑到同一生命周期上：识码不依赖它，没有画面也能扫。
        val providerFuture = ProcessCameraProvider.getInstance(context)
        suspendCancellableCoroutine<Unit> { cont ->
            providerFuture.addListener({ cont.resume(Unit) }, ContextCompat.getMainExecutor(context))
        }
        runCatching {
            val preview = Preview.Builder().build().also { it.surfaceProvider = previewView.surfaceProvider }
            providerFuture.get()
                .bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
        }.onFailure(onFailure)
    }
    AndroidView(factory = { previewView }, modifier = modifier)
}

/**
 * 把识码用例绑到后置相机：每帧交 [scanner]，读到配对码 → [onResult]；绑好后 [onCameraReady] 交出相机
 * （手电要用）。开始前先 [onReset]；取不到相机或绑定失败 → [onFailure]。
 */
@androidx.annotation.OptIn(ExperimentalGetImage::class)
internal fun bindCamera(
    analyzerExecutor: ExecutorService,
    lifecycleOwner: LifecycleOwner,
    onCameraReady: (Camera?) -> Unit,
    scanner: BarcodeScanner,
    onReset: () -> Unit,
    onResult: (String) -> Unit,
    onFailure: (Throwable) -> Unit,
    ctx: Context,
) {
    onReset()
    val future = ProcessCameraProvider.getInstance(ctx)
    future.addListener({
        runCatching {
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(analyzerExecutor) { proxy ->
                val media = proxy.image
                if (media == null) {
                    proxy.close()
                    return@setAnalyzer
                }
                // 帧用完才关：识码任务结束（成败都算）后释放。
                scanner.process(InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees))
                    .addOnSuccessListener(QrScannerSuccessListener<List<Barcode>> { list -> list.pairingCode()?.let(onResult) })
                    .addOnCompleteListener { proxy.close() }
            }
            future.get().bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
        }.fold(onSuccess = onCameraReady, onFailure = onFailure)
    }, ContextCompat.getMainExecutor(ctx))
}

/** 从相册里那张图读配对码：解码图片交 [scanner]；读不出配对码 → null，取图失败抛出。 */
internal suspend fun pairingCodeFromImage(context: Context, uri: Uri, scanner: BarcodeScanner): String? {
    val image = InputImage.fromFilePath(context, uri)
    return suspendCancellableCoroutine { cont ->
        scanner.process(image)
            .addOnSuccessListener(QrScannerSuccessListener<List<Barcode>> { list -> cont.resume(list.pairingCode()) })
            .addOnFailureListener { cont.resumeWithException(it) }
    }
}
