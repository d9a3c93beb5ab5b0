/*
 * A sealed result type, so a when expression over it is exhaustive with only the Stay and Scroll
 * branches.
 */
package dev.beldevio.mobile.feature.home

/**
 * What to do to reach the bottom of a LazyColumn list:
 *  - [Stay]: do nothing.
 *  - [Scroll]: scroll to the given item index and offset.
 */
sealed interface LazyBottomAction {
    data object Stay : LazyBottomAction
    data class Scroll(val index: Int, val offset: Int) : LazyBottomAction
}
