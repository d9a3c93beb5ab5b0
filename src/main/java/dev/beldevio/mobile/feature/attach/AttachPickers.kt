/*
 * Turns an attach kind into the matching system picker and routes every outcome into one of two
 * callbacks. Gallery and camera results share an image read, file results use a text read, and
 * each read runs on a coroutine and ends in onPicked or onFailed. The camera path checks a
 * permission gate first and may detour through a permission request. It then stores its output uri
 * in remembered state, which the camera callback consumes.
 */
package dev.beldevio.mobile.feature.attach

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import dev.beldevio.mobile.agent.AttachFail
import dev.beldevio.mobile.agent.AttachResult
import dev.beldevio.mobile.agent.Attachment
import dev.beldevio.mobile.agent.CameraGate
import dev.beldevio.mobile.agent.attachFailNote
import dev.beldevio.mobile.agent.cameraDeniedNote
import dev.beldevio.mobile.agent.cameraGateOf
import dev.beldevio.mobile.components.AttachKind
import dev.beldevio.mobile.data.agent.AttachReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Registers the gallery, camera and file pickers plus a camera-permission
 * request, and returns a single `picker(kind)` that opens the chosen one.
 *
 * Gallery and camera picks are read as images, file picks as text. A failed
 * read is reported through [onFailed] as a note.
 *
 * TakePicture only reports success, so Attach.shotUri provides the output uri
 * the camera fills, which is then read the same way as a gallery pick.
 */
@Composable
fun rememberAttachPicker(
    onPicked: (Attachment) -> Unit,
    onFailed: (String) -> Unit,
): (AttachKind) -> Unit {
    val context = LocalContext.current
    // Reads launched here are cancelled when the composable leaves composition, so a read still in
    // flight then reaches neither callback.
    val scope = rememberCoroutineScope()
    // Pending camera output uri — TakePicture returns only a boolean, so we
    // stash the uri we gave it and read it back on success.
    val shot = rememberSaveable { mutableStateOf<Uri?>(null) }

    // Reads a picked or shot uri and hands the attachment up; a typed
    // failure becomes a note passed to onFailed.
    fun read(imageMode: Boolean, uri: Uri?) {
        // A null uri from the gallery or document picker means the user backed out, and it is
        // dropped with no failure note.
        uri ?: return
        scope.launch {
            val outcome = if (imageMode) AttachReader.readImage(context, uri)
            else AttachReader.readText(context, uri)
            when (outcome) {
                is AttachResult.Ready -> onPicked(outcome.attachment)
                is AttachResult.Failed -> {
                    // Log the specific reason before the note surfaces it.
                    AttachReader.logFailure(uri, outcome.kind)
                    onFailed(attachFailNote(outcome.kind))
                }
            }
        }
    }

    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { read(true, it) }
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val uri = shot.value
        // The uri is cleared before ok is checked, so a cancelled shot never leaves a stale uri
        // for the next capture.
        shot.value = null
        if (ok) {
            // A false result ends silently, while success with no stored uri is reported as
            // unreadable.
            if (uri != null) read(true, uri) else onFailed(attachFailNote(AttachFail.Unreadable))
        }
    }
    val fileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { read(false, it) }

    // Both the direct camera path and the permission callback use this, so shot is always set
    // before the camera opens.
    val doShoot = {
        val out = Attach.shotUri(context)
        if (out == null) {
            // A null output uri means the camera is never launched, and this fixed note goes to
            // onFailed instead.
            onFailed("这台手机的临时目录写不进去，拍不了照。改从相册挑一张也一样能问。")
        } else {
            shot.value = out
            cameraLauncher.launch(out)
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        // Only a real grant shoots; a denial becomes a note.
        if (granted) doShoot() else onFailed(cameraDeniedNote())
    }

    // The single dispatcher for all attach kinds.
    return { kind: AttachKind ->
        when (kind) {
            AttachKind.Gallery -> galleryLauncher.launch("image/*")
            // OpenDocument takes an array of MIME types, so FILE_FILTERS limits which documents
            // can be picked.
            AttachKind.File -> fileLauncher.launch(Attach.FILE_FILTERS)
            // When permission is already given, the gate is Shoot and capture starts at once;
            // otherwise the system prompt runs first.
            AttachKind.Camera -> when (cameraGateOf(Attach.cameraGiven(context))) {
                CameraGate.Shoot -> doShoot()
                CameraGate.AskPermission -> permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }
}
