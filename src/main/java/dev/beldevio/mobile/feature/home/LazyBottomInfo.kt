package dev.beldevio.mobile.feature.home

/**
 * Pure description of the home feed's position relative to its bottom.
 */
public data class LazyBottomInfo(
    val totalItems: Int,
    val lastVisibleIndex: Int,
    val lastItemOffset: Int,
    val lastItemSize: Int,
    val viewportSize: Int,
    val bottomPadding: Int = 0,
)
