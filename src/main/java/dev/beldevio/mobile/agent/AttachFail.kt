package dev.beldevio.mobile.agent

/**
 * 一条附件为什么没附上：读不到、不是图片、不是文本、空文本或超限。
 */
enum class AttachFail { Unreadable, NotImage, NotText, EmptyText, TooBig }
