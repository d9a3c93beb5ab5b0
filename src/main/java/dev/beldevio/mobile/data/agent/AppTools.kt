/*
 * Builds the list of launchable apps that AppOpen matches names against. It runs one
 * PackageManager query for MAIN plus LAUNCHER activities and maps each hit to an AppEntry of
 * package, activity class and label. Hits lacking activity info, package or class name are
 * dropped.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.content.Intent
import dev.beldevio.mobile.agent.AppEntry

/**
 * 带启动入口的 App 清单：`queryIntentActivities(ACTION_MAIN + CATEGORY_LAUNCHER)`。
 *
 * 整条查询出错时静默当空清单；标签读不出或是空白时用包名顶上。
 */
internal fun launchers(context: Context): List<AppEntry> {
    val pm = context.packageManager
    val hits = runCatching {
        pm.queryIntentActivities(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            0,
        )
    }.getOrDefault(emptyList())
    return hits.mapNotNull { ri ->
        val aid = ri.activityInfo ?: return@mapNotNull null
        val pkg = aid.packageName ?: return@mapNotNull null
        val cls = aid.name ?: return@mapNotNull null
        val label = runCatching { ri.loadLabel(pm).toString() }.getOrDefault(pkg).trim()
        AppEntry(pkg, cls, label.ifBlank { pkg })
    }
}
