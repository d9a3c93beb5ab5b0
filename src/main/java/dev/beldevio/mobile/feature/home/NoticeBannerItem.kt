/*
 * Keeps a notice message and its dismiss callback, and shows them as an InfoBanner inside a lazy
 * list item.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import dev.beldevio.mobile.components.InfoBanner

internal class NoticeBannerItem(
    private val msg: String,
    private val onDismissNotice: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        InfoBanner(
            msg,
            onDismiss = onDismissNotice,
        )
    }
}
