package dev.beldevio.mobile.data.update

import java.io.File

/** 一次下载的结果：落好盘的文件，或给横幅看的失败原因。 */
sealed interface DownloadResult {
    data class Ok(val file: File) : DownloadResult
    data class Failed(val reason: String) : DownloadResult
}
