/*
 * Resolves a saved artifact by name from the app's "artifacts" directory, then either asks the
 * launcher to pin a shortcut to it or opens a text artifact in an outside app. pin reports its
 * result as an Outcome whose Blocked reason is plain text. browserHandoff returns a Boolean and
 * first tries to export a copy into public Downloads through exportForBrowser. If that export
 * returns null, it falls back to a FileProvider uri for the private file.
 */
package dev.beldevio.mobile.data.agent

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import androidx.core.content.FileProvider

import dev.beldevio.mobile.MainActivity
import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.artifactMissLine
import dev.beldevio.mobile.agent.browserMimeOf
import dev.beldevio.mobile.agent.pinCheck
import dev.beldevio.mobile.data.store.ArtifactSaver

import java.io.File

/**
 * Turns a saved artifact into an icon on the user's home screen via {@code requestPinShortcut},
 * and hands text artifacts to an external browser.
 *
 * The pin still requires the launcher's confirmation dialog; we only send the request.
 * Thrown / unsupported paths become an [Outcome.Blocked] with the real reason.
 */
object ArtifactShortcut {

    /**
     * Fire the system pin confirmation for [rawName]'s saved file. Returns a plain-language outcome:
     * [Outcome.Requested] when the request was sent (confirmation still required), or
     * [Outcome.Blocked] with the real reason. Exceptions become [Outcome.Blocked].
     */
    fun pin(context: Context, rawName: String): Outcome {
        // The application context is used for the store, the system service and the intent
        // component, so nothing depends on the caller's own context.
        val app = context.applicationContext
        // Both entry points build the same store over filesDir/artifacts, so pin and
        // browserHandoff resolve names against the same files.
        val store = ArtifactSaver(File(app.filesDir, "artifacts"))
        // A miss reports what is actually saved.
        val file = store.fileOf(rawName)
            ?: return Outcome.Blocked(artifactMissLine(rawName, store.savedNames()))

        // getSystemService can return null, and the "== true" below turns a null manager into
        // "unsupported" rather than throwing.
        val manager = app.getSystemService(ShortcutManager::class.java)
        // Check pin support before building the shortcut, so an unsupported launcher is reported
        // instead of claiming a pin that can't complete.
        return when (val check = pinCheck(file.name, manager?.isRequestPinShortcutSupported == true)) {
            is dev.beldevio.mobile.agent.PinCheck.Bad -> Outcome.Blocked(check.reason)
            is dev.beldevio.mobile.agent.PinCheck.Ok ->
                // The intent carries the artifact name so the shortcut can reopen it later.
                try {
                    // The labels, the shortcut id and the extra all come from check.name, the name
                    // pinCheck returned, not rawName, so the three stay consistent.
                    val (short, long) = dev.beldevio.mobile.agent.shortcutLabelsOf(check.name)
                    // Whatever handles this launch intent must read the same
                    // "rb_shortcut_artifact" key to find the artifact.
                    val intent = Intent(app, MainActivity::class.java)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("rb_shortcut_artifact", check.name)
                    val info = ShortcutInfo.Builder(
                        app,
                        dev.beldevio.mobile.agent.shortcutIdOf(check.name),
                    )
                        .setShortLabel(short)
                        .setLongLabel(long)
                        .setIcon(Icon.createWithResource(app, R.mipmap.ic_launcher))
                        .setIntent(intent)
                        .build()
                    manager!!.requestPinShortcut(info, null)
                    // Requested means only that the request was sent. The user may still decline
                    // in the launcher dialog.
                    Outcome.Requested(check.name)
                } catch (e: Exception) {
                    // The reason carries the exception's simple class name and message, with fixed
                    // text when the message is null.
                    Outcome.Blocked("发起添加没成（${e.javaClass.simpleName}）：${e.message ?: "无详情"}。照实说这一步没做成。")
                }
        }
    }

    /**
     * Hand a saved text artifact to the user's browser, outside the app.
     *
     * Returns false when the artifact is missing, not a text artifact, or the hand-off fails.
     */
    fun browserHandoff(context: Context, name: String): Boolean {
        val app = context.applicationContext
        val store = ArtifactSaver(File(app.filesDir, "artifacts"))
        val file = store.fileOf(name) ?: return false
        // The text check runs on the resolved file's name, not on the name the caller passed.
        if (!dev.beldevio.mobile.agent.isTextArtifact(file.name)) return false
        return try {
            // Prefer a copy exported to public Downloads (API 29+); otherwise fall back to a
            // FileProvider uri for the app's own file.
            val uri = exportForBrowser(app, file) ?: FileProvider.getUriForFile(
                app, "${app.packageName}.artifactfiles", file,
            )
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an Activity.
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, browserMimeOf(file.name))
                // Open in a new task and grant read access to the uri.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // When no app can handle the intent, startActivity throws, and the catch turns that
            // into false.
            app.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Copy the artifact into public Downloads (under BeldeVio/) and return its MediaStore Uri,
     *  or null when the system can't take it (pre-Q, a provider error, a failed insert, or any throw).
     *
     *  Re-export overwrites in place: an existing row with the same name and relative path is
     *  reused and truncated before the rewrite.
     */
    private fun exportForBrowser(app: Context, file: File): Uri? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        // runCatching catches every Throwable, so any resolver failure yields null instead of
        // propagating.
        return runCatching {
            val resolver = app.contentResolver
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            val selection = "${MediaStore.Downloads.DISPLAY_NAME}=? AND " +
                "${MediaStore.Downloads.RELATIVE_PATH}=?"
            // This relative path must match the one written at insert time, or the lookup misses
            // and each export adds a duplicate row.
            val args = arrayOf(file.name, "Download/BeldeVio/")
            // Reuse the prior export of this same file, else insert a fresh row.
            val existing = resolver.query(
                collection, arrayOf(MediaStore.Downloads._ID), selection, args, null,
            )?.use { c ->
                if (c.moveToFirst()) ContentUris.withAppendedId(collection, c.getLong(0)) else null
            }
            // For example, the first export of notes.html inserts a row. A later export finds that
            // row's _ID and rewrites it, so Downloads keeps one copy.
            val uri = existing ?: run {
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, file.name)
                    put(MediaStore.Downloads.MIME_TYPE, browserMimeOf(file.name))
                    put(MediaStore.Downloads.RELATIVE_PATH, "Download/BeldeVio/")
                }
                // This return null leaves exportForBrowser directly, not just the run block.
                resolver.insert(collection, values) ?: return null
            }
            // Truncation matters when the new content is shorter than the old, because otherwise
            // the old tail bytes would remain. A null stream makes the function return null.
            resolver.openOutputStream(uri, "wt")?.use { out ->    // "wt" = write + truncate
                file.inputStream().use { it.copyTo(out) }
            } ?: return null
            uri
        }.getOrNull()    // failure → null, so the caller falls back to FileProvider
    }

    /**
     * Outcome is sealed so that a when over it must handle both Requested and Blocked.
     */
    sealed interface Outcome {
        /** The pin request was sent; the launcher still asks the user to confirm. */
        data class Requested(val name: String) : Outcome
        /** Nothing was sent; [reason] is the plain-language why. */
        data class Blocked(val reason: String) : Outcome
    }
}
