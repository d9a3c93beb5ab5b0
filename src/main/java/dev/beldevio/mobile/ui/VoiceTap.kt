/*
 * Holds a context, a view model, two result launchers and a listening flag, and hands them unchanged
 * to tapVoice each time it is invoked.
 */
package dev.beldevio.mobile.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import dev.beldevio.mobile.state.HomeViewModel

// Captures the AppRoot state and forwards the call to the matching AppRoot handler.
class VoiceTap(
    val context: Context,
    val model: HomeViewModel,
    val recognizer: ManagedActivityResultLauncher<Intent, ActivityResult>,
    val micPermission: ManagedActivityResultLauncher<String, Boolean>,
    val listening: MutableState<Boolean>
) : () -> Any? {
    /**
     * Every call passes the same captured references and returns tapVoice's result as is.
     */
    override fun invoke(): Any? {
        return tapVoice(context, model, recognizer, micPermission, listening)
    }
}
