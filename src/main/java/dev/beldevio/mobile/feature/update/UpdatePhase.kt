package dev.beldevio.mobile.feature.update

/** 弹窗阶段。 */
enum class UpdatePhase { Idle, Downloading, Ready, NeedPermission, Failed }
