package dev.beldevio.mobile.data.cloud

/** 档次：PRO / FREE。 */
enum class PlanTier { PRO, FREE }
