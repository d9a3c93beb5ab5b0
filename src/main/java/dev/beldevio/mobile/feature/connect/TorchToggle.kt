/*
 * Shows a flashlight button and a matching hint only when a camera is bound and reports a flash
 * unit. Tapping the button flips torchOn, vibrates, and asks the camera to switch the torch to the
 * new value.
 */
package dev.beldevio.mobile.feature.connect

import androidx.camera.core.Camera
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.beldevio.mobile.R
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber

/** 手电开关：仅当相机有闪光单元时显示；切换失败只记日志。 */
@Composable
internal fun TorchToggle(camera: MutableState<Camera?>, haptic: HapticFeedback, torchOn: MutableState<Boolean>) {
    // Camera is read into a local so the null check, the flash check and the click lambda all use
    // the same Camera, even if camera.value changes later.
    val cam = camera.value
    if (cam != null && cam.cameraInfo.hasFlashUnit()) {
        Row(horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.CenterVertically) {
            // The tap flips torchOn first and then passes the new value to enableTorch, so false
            // becomes true and the torch is asked to turn on. An exception is only logged, and
            // torchOn keeps its new value.
            ScanRoundTool(
                icon = RdIcon.Flashlight, desc = stringResource(if (torchOn.value) R.string.qr_torch_off_desc else R.string.qr_torch_on_desc),
                isOn = torchOn.value, onClick = {
                    torchOn.value = !torchOn.value
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    runCatching { cam.cameraControl.enableTorch(torchOn.value) }
                        .onFailure { FrameLog.note("手电筒开关失败：${it.message}") }
                },
            )
            // The hint text and colour follow torchOn: amber while the torch is on, ScanInk2
            // otherwise.
            Text(
                if (torchOn.value) stringResource(R.string.qr_torch_hint_off) else stringResource(R.string.qr_torch_hint_on),
                color = if (torchOn.value) amber else ScanInk2, style = LocalRdType.current.caption,
            )
        }
    }
}
