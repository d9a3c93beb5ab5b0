/*
 * Holds ready-made composable bodies for notification list items, each built once when the object
 * is first used, so every recomposition receives the same lambda instance. Each body ignores its
 * LazyItemScope receiver and renders one fixed string resource.
 */
package dev.beldevio.mobile.feature.info

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.designsystem.amber

/** Shared composable items of the notifications list. */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$NotificationsScreenKt` {
    /**
     * Offline banner item showing the localized offline text in the amber tone; the unchecked cast
     * gives the lambda its LazyItemScope receiver type.
     */
    internal val lambda_1: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) =
        composableLambdaInstance(
            -1591077102,
            false,
            @Composable { _: LazyItemScope ->
                InfoBanner(
                    text = stringResource(id = R.string.notif_offline_banner),
                    color = amber,
                )
            },
        ) as @Composable (LazyItemScope.() -> Unit)

    /**
     * Section heading item showing the awaiting-section label; its integer key keeps this instance
     * distinct from the others.
     */
    internal val lambda_2: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) =
        composableLambdaInstance(
            -2142758519,
            false,
            @Composable { _: LazyItemScope ->
                SectionLabel(text = stringResource(id = R.string.notif_section_awaiting))
            },
        ) as @Composable (LazyItemScope.() -> Unit)

    /**
     * Renders the same awaiting label as lambda_2 but under its own key, so the two stay separate
     * instances.
     */
    internal val lambda_3: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) =
        composableLambdaInstance(
            -1045440630,
            false,
            @Composable { _: LazyItemScope ->
                SectionLabel(text = stringResource(id = R.string.notif_section_awaiting))
            },
        ) as @Composable (LazyItemScope.() -> Unit)
}
