package dev.beldevio.mobile.agent

/** 一个应用：包名、Activity 与显示名称。 */
data class AppEntry(val packageId: String, val activity: String, val label: String)
