/*
 * Holds every argument of one BottomComposer call so that Compose can run that call again when its
 * recompose scope is invalidated. Invoke passes all 26 stored values back in their original order,
 * followed by the composer and the adjusted change and default masks.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.runtime.Composer
import dev.beldevio.mobile.components.AttachKind
import dev.beldevio.mobile.agent.Attachment
import dev.beldevio.mobile.state.ComposerHint
import dev.beldevio.mobile.state.LocalAsk
import kotlin.jvm.functions.Function2

/* Recompose callback for BottomComposer: runs it again with the captured arguments. */
class BottomComposerRestart(
    val text: String,
    val hint: ComposerHint?,
    val placeholder: String,
    val onSend: () -> Unit,
    val enabled: Boolean,
    val busy: Boolean,
    val listening: Boolean,
    val canSend: Boolean,
    val localAsk: LocalAsk?,
    val sessionLabel: String?,
    val onStop: () -> Unit,
    val onTextChange: (String) -> Unit,
    val onSuggestion: (String) -> Unit,
    val onMic: () -> Unit,
    val onCamera: () -> Unit,
    val onAttach: () -> Unit,
    val cameraEnabled: Boolean,
    val onLocalAllow: () -> Unit,
    val onLocalDeny: () -> Unit,
    val uploading: Boolean,
    val attachmentName: String?,
    val attachment: Attachment?,
    val onClearAttachment: () -> Unit,
    val onPickModel: () -> Unit,
    val localMode: Boolean,
    val onLocalModelSelect: ((AttachKind) -> Unit)?,
    val changed: Int,
    val changed1: Int,
    val changed2: Int,
    val defaults: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * The argument order is the only thing tying each stored value to its parameter. Many
     * neighbours share a type, such as the run of () -> Unit callbacks, so a swap would still
     * compile but would wire the wrong action.
     */
    override fun invoke(composer: Composer, i: Int) {
        // Only the first mask gets its lowest bit set, which Compose reads as a forced
        // recomposition. With ten parameters per mask, 26 parameters needed three masks, changed
        // through changed2; the rerun body takes the first.
        composer.rerun(updateChangedFlags(changed or 1)) { BottomComposer(
            text, hint, placeholder, onSend, enabled, busy, listening, canSend, localAsk, sessionLabel,
            onStop, onTextChange, onSuggestion, onMic, onCamera, onAttach, cameraEnabled, onLocalAllow,
            onLocalDeny, uploading, attachmentName, attachment, onClearAttachment, onPickModel, localMode,
            onLocalModelSelect,
        ) }
    }
}
