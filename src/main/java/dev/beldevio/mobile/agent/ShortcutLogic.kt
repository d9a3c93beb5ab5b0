/*
 * Pure rules for pinning a home-screen shortcut that opens a text artifact in the browser, kept
 * free of Android: argument validation, shortcut id and labels, MIME choice, and the reply text
 * for the model. A given file name always maps to the same shortcut id.
 */
package dev.beldevio.mobile.agent

/**
 * 桌面图标按钮的纯逻辑：校验、命名、MIME 判定，和 Android 解耦。
 */

const val BROWSER_EXPORT_DIR = "Download/BeldeVio/"
const val EXTRA_SHORTCUT_ARTIFACT = "rb_shortcut_artifact"

/** 桌面图标 id：同一文件对应同一个 id。 */
fun shortcutIdOf(name: String): String = "artifact-view:$name"

/**
 * 快捷方式的（短名, 长名）。短名取文件名去扩展名（去完为空就用原名）再截 10 个字符，
 * 原名完整留给长名。
 */
fun shortcutLabelsOf(name: String): Pair<String, String> {
    // substringBeforeLast returns the whole name when there is no dot. A name like ".txt" leaves a
    // blank base, so the full name is used instead. For example, "report.html" gives the short
    // label "report".
    val base = name.substringBeforeLast('.', name).ifBlank { name }
    return base.take(10) to name
}

/**
 * 加桌面前的可固定校验。[PinCheck.Ok] = 该加；[PinCheck.Bad] 的 reason 原样转交模型。
 * 顺序：文件名 → 是否文本类文件 → 平台支持。
 */
fun pinCheck(
    name: String?,
    supported: Boolean,
): PinCheck = when {
    name.isNullOrBlank() -> PinCheck.Bad("没给文件名（name）。拿之前回喂里那个盘上真名（可能带撞名序号）。")
    !isTextArtifact(name) -> PinCheck.Bad("「$name」不是网页或文本文件，浏览器打开不了。图片、Office 那些用预览面板里的「导出到手机」存出去。")
    !supported -> PinCheck.Bad("这台手机的桌面不支持固定快捷方式。照实告诉用户加不了，可以建议改用预览面板里的「导出到手机」把文件存出去。")
    else -> PinCheck.Ok(name)
}

/** 交给浏览器直开的 MIME：HTML 用 text/html，其余一律 text/plain。 */
fun browserMimeOf(name: String): String =
    if (previewKindOf(name) == PreviewKind.HTML) "text/html" else "text/plain"

/** 发起固定请求后回传给模型的说明。 */
fun pinnedRequestLine(name: String): String =
    "已向系统发起把「$name」添加到桌面的请求：图标点开由浏览器直接打开那份页面，App 不显示界面。" +
        "系统会弹窗请用户确认，用户点「添加」之前桌面上不会出现，这一步的最终结果无法回传。" +
        "回话照实说「已发起添加，请在弹窗里点确认」，**不要说已添加到桌面**。" +
        "桌面图标每次点开都把产物区当前那份覆盖到手机 Download/BeldeVio 里那份副本再交给浏览器，" +
        "之后用 files_edit 改了这份文件即生效，不用重新发起。"
