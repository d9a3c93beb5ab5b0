package dev.beldevio.mobile.feature.update

/** "有更新"通知快照：版本号 + 下载链接。 */
data class UpdateNotice(val tag: String, val url: String)
