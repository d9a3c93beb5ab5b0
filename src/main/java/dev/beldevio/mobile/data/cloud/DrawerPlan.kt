package dev.beldevio.mobile.data.cloud

/** 抽屉里显示的云端账号状态分档。 */
enum class DrawerPlan { LOGIN, PENDING, PRO, FREE }
