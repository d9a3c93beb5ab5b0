package dev.beldevio.mobile.state

/** 本地模型状态的一句白话，加上能不能用。 */
data class LocalModelGlance(val text: String, val usable: Boolean)
