/*
 * One parsed line of free text, produced by sayLines.
 */
package dev.beldevio.mobile.feature.progress

internal sealed interface SayLine {
  /** 編號或點列，marker 為「1.」之類的編號或 •。 */
  data class Item(val marker: String, val text: String) : SayLine
  /** 一行 `#` 標題。 */
  data class Head(val text: String) : SayLine
  /**
   * A plain line that matches no heading or list pattern.
   */
  data class Para(val text: String) : SayLine
}
