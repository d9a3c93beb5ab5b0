/*
 * Holds ready-made composable bodies for notification list items, each built once when the object
 * is first used, so every recomposition receives the same lambda instance. Each body ignores its
 * LazyItemScope receiver and renders one fixed string resource.
 */
package dev.beldevio.mobile.feature.info

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.designsystem.amber

/** Shared composable items of the notifications list. */
internal object `ComposableSingletons$NotificationsScreenKt` {
    /**
     * Offline banner item showing the localized offline text in the amber tone.
     */
    internal val lambda_1: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
        InfoBanner(
            text = stringResource(id = R.string.notif_offline_banner),
            color = amber,
        )
    }

    /**
     * Section heading item showing the awaiting-section label.
     */
    internal val lambda_2: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
        SectionLabel(text = stringResource(id = R.string.notif_section_awaiting))
    }

    /**
     * Renders the same awaiting label as lambda_2 as a separate instance.
     */
    internal val lambda_3: @Composable (androidx.compose.foundation.lazy.LazyItemScope.() -> Unit) = {
        SectionLabel(text = stringResource(id = R.string.notif_section_awaiting))
    }
}
