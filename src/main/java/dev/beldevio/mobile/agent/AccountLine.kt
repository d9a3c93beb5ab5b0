package dev.beldevio.mobile.agent

/**
 * One line of a chat account. [fromUser] marks a line written by the user.
 */
internal data class AccountLine(val fromUser: Boolean, val text: String)
