package dev.beldevio.mobile.feature.update

/** 安装入口下一步该做什么：要么直接安装，要么先去拿"安装未知应用"权限。 */
enum class InstallStep { Install, AskPermission }
