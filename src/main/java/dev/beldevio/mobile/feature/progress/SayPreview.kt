package dev.beldevio.mobile.feature.progress

// 這次顯示哪些條、收起了幾行。

internal data class SayPreview(
  val shown: List<SayLine>,
  /** 0 = 全展開。否則是收起來的估算行數，至少為 1。 */
  val hiddenVisual: Int,
)
