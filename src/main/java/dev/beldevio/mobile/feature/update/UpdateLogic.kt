/*
 * Compares release tags with the installed version to decide whether to prompt for an update, and
 * installStepOf chooses between installing and first requesting permission. progressText and
 * mbText format download progress, and updateBannerVisible maps a phase and the "later" flag to
 * dialog visibility.
 */
package dev.beldevio.mobile.feature.update

/** GitHub 仓库坐标：更新从这里拉。 */
const val UPDATE_REPO = "example-dev/example-app"
const val UPDATE_API = "https://api.github.com/repos/$UPDATE_REPO/releases/latest"
const val UPDATE_PAGE = "https://github.com/$UPDATE_REPO/releases/latest"

/** 去掉 v/V 前缀与空白：v3.0.44 -> 3.0.44，供版本比较用。 */
fun normalizeVersionTag(tag: String): String = tag.trim().removePrefix("v").removePrefix("V")

/** latest 版本是否严格新于当前版本。tag 与当前版号都按点分数字段比较（3.0.44 > 3.0.43）。 */
fun isNewerVersion(latestTag: String, current: String): Boolean {
    val latest = versionSegments(latestTag) ?: return false
    val installed = versionSegments(current) ?: return false
    // Missing trailing segments count as 0, so "3.0" equals "3.0.0", and "3.0.1" is newer than
    // "3.0".
    val size = maxOf(latest.size, installed.size)
    for (i in 0 until size) {
        val a = latest.getOrElse(i) { 0L }
        val b = installed.getOrElse(i) { 0L }
        if (a != b) return a > b
    }
    return false
}

/**
 * 启动时是否该提示升级：比当前新，且今天还没为这个版本提示过。
 */
fun shouldPrompt(latestTag: String, current: String, lastDate: String?, lastVersion: String?, today: String): Boolean {
    if (!isNewerVersion(latestTag, current)) return false
    // Prompts again on a new day, or on the same day when a different latest version appears.
    return lastDate != today || lastVersion != normalizeVersionTag(latestTag)
}

private fun versionSegments(v: String): List<Long>? {
    val s = normalizeVersionTag(v)
    if (s.isEmpty()) return null
    // Any non-numeric segment, such as "3.0-beta" or the empty piece in "3..1", makes the whole
    // tag unparseable, and isNewerVersion then returns false.
    return s.split('.').map { it.toLongOrNull() ?: return null }
}

/**
 * 安装入口的下一步。Android 8+ 未获"允许安装未知应用"权限时先申请权限，否则直接安装。
 */
fun installStepOf(sdkInt: Int, canRequestPackageInstalls: Boolean): InstallStep =
    if (sdkInt >= 26 && !canRequestPackageInstalls) InstallStep.AskPermission else InstallStep.Install

/** 下载进度文案。total<=0 时给不出百分比，只显示 0%。 */
fun progressText(done: Long, total: Long): String {
    val percent = if (total > 0) ((done * 100) / total).toInt().coerceIn(0, 100) else 0
    return if (total > 0) "$percent% · ${mbText(done)} / ${mbText(total)} MB" else "$percent%"
}

fun mbText(bytes: Long): String {
    // Example: 1,572,864 bytes gives 15 tenths, shown as "1.5"; the fraction is truncated, not
    // rounded.
    val tenths = bytes * 10 / (1024 * 1024) // 保留 1 位小数，纯整型运算
    return "${tenths / 10}.${tenths % 10}"
}

/** gh-proxy 镜像：代理前缀拼在原下载 URL 前。 */
fun mirrorUrl(original: String): String = "https://gh-proxy.com/$original"

/**
 * 启动弹窗是否该显示：Ready/NeedPermission 常显，其余阶段尊重"本版本稍后"。
 */
fun updateBannerVisible(phase: UpdatePhase, hidden: Boolean): Boolean = when (phase) {
    UpdatePhase.Idle, UpdatePhase.Failed -> !hidden
    UpdatePhase.Downloading -> !hidden
    UpdatePhase.Ready, UpdatePhase.NeedPermission -> true
}
