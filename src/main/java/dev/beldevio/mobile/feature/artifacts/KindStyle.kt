package dev.beldevio.mobile.feature.artifacts

import androidx.compose.ui.graphics.Color

/** Label and badge colors for an artifact kind. */
internal data class KindStyle(val label: String, val bg: Color, val fg: Color)
