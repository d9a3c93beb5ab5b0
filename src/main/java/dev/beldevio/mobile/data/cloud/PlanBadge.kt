package dev.beldevio.mobile.data.cloud

/** 会员档徽的展示状态。 */
enum class PlanBadge { ACTIVE, IN_USE }
