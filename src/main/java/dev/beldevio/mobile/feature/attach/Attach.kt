/*
 * Device-side helpers for the attach pickers: the camera output uri under the app's cache
 * (served by the FileProvider declared for attachments), the MIME types the file picker offers,
 * and whether the camera permission is already held.
 */
package dev.beldevio.mobile.feature.attach

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File

object Attach {
    /** 清单里给附件拍照登记的 FileProvider（file_paths：cache/attach/）。 */
    private const val AUTHORITY = "dev.beldevio.mobile.files"

    /** 文件选择器只让挑这几类纯文本。 */
    val FILE_FILTERS: Array<String> = arrayOf(
        "text/*",
        "application/json",
        "application/xml",
        "application/x-yaml",
        "application/javascript",
    )

    /** 给相机的输出 uri：cache/attach/ 下一个新文件；目录建不出或写不进时为 null。 */
    fun shotUri(context: Context): Uri? = runCatching {
        val dir = File(context.cacheDir, "attach").apply { mkdirs() }
        val file = File(dir, "shot-${System.currentTimeMillis()}.jpg")
        if (!file.exists() && !file.createNewFile()) return null
        FileProvider.getUriForFile(context, AUTHORITY, file)
    }.getOrNull()

    /** 相机权限是否已给。 */
    fun cameraGiven(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
}
