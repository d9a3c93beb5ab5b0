package dev.beldevio.mobile.feature.progress

// 一段行內文字，標明是否為粗體或程式碼。
internal data class Run(
  val text: String,
  val bold: Boolean = false,
  val code: Boolean = false,
)
