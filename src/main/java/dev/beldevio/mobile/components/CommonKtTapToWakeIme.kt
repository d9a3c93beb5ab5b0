/*
 * Waits for the first pointer down of a gesture and, if the editor still has focus, asks the
 * software keyboard to show again, so a tap can restore a dismissed keyboard.
 */
package dev.beldevio.mobile.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.platform.SoftwareKeyboardController

// 다운을 소비 여부와 상관없이 기다렸다가, 에디터 포커스가 살아 있으면 IME를 다시 띄운다.
internal suspend fun AwaitPointerEventScope.tapToWakeIme(
    keyboard: SoftwareKeyboardController?,
    isFocused: MutableState<Boolean>,
) {
    // With requireUnconsumed = false this still fires when a child, such as the text field, has
    // already consumed the down.
    awaitFirstDown(requireUnconsumed = false)
    if (shouldShowImeOnTap(isFocused.value)) {
        // The controller is nullable; without one the tap changes nothing.
        keyboard?.show()
    }
}
