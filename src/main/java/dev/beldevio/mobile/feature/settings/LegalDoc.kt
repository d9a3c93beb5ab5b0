package dev.beldevio.mobile.feature.settings

/** 应用内法律文档种类：隐私政策 / 用户协议。 */
enum class LegalDoc { PRIVACY, TERMS }
