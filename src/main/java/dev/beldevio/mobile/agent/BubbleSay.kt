/*
 * Speech bubble content, where image and marker may each be null independently.
 */
package dev.beldevio.mobile.agent

data class BubbleSay(val text: String, val image: String?, val marker: String?)
