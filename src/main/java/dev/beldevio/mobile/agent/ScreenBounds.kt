package dev.beldevio.mobile.agent

/** 一格在屏幕上的矩形（像素，左上右下）。 */
data class ScreenBounds(val left: Int, val top: Int, val right: Int, val bottom: Int)
