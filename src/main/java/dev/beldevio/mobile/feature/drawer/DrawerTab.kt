package dev.beldevio.mobile.feature.drawer

/** 侧栏任务卡片的两种模式。 */
enum class DrawerTab { LOCAL, REMOTE }
