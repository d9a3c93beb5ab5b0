package dev.beldevio.mobile.components

/** 입력바 키의 역할. */
enum class ComposerKey { Plus, Send, Stop, Close }
