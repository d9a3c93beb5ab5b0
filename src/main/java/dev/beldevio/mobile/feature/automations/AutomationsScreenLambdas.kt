/*
 * Composable lambdas for list content: lambda_1 fills a lazy item with a three-row skeleton list,
 * and lambda_3 fills one with a RowCard whose right content is lambda_2, a footer note.
 */
package dev.beldevio.mobile.feature.automations

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.RowCard
import dev.beldevio.mobile.components.SkeletonList
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType

internal val lambda_1: @Composable LazyItemScope.() -> Unit = { SkeletonList(count = 3) }

/**
 * Modifier.weight(1f) makes the note take all row width left after unweighted siblings; its color
 * and style come from the current design-system locals.
 */
internal val lambda_2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.auto_footer_note), Modifier.weight(1f), color = LocalRdTokens.current.text2, style = LocalRdType.current.caption) }

/**
 * The note appears only as the card's right content.
 */
internal val lambda_3: @Composable LazyItemScope.() -> Unit = {
    RowCard(rightContent = lambda_2)
}
