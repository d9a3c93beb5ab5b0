/*
 * Renders the account page as a stateless Compose screen: everything it shows comes from one
 * AccountUiState value, and every user action is reported through a callback, so the caller owns
 * all state changes. A top bar with a refresh action sits above a scrolling column. That column
 * stacks an optional error banner, an identity row, a subscription card, a credits card and the
 * logout controls. Both cards choose their content the same way: data when present, a loading line
 * while state.profileLoading is set, otherwise an empty-state line. The private PlanChip and
 * AccountCard helpers and the public label functions turn plan and badge values into string
 * resources.
 */
package dev.beldevio.mobile.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.GlyphTool
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.data.cloud.DrawerPlan
import dev.beldevio.mobile.data.cloud.PlanBadge
import dev.beldevio.mobile.data.cloud.PlanTier
import dev.beldevio.mobile.data.cloud.creditsLabel
import dev.beldevio.mobile.data.cloud.periodEndLabel
import dev.beldevio.mobile.data.cloud.planBadge
import dev.beldevio.mobile.data.cloud.planTier
import dev.beldevio.mobile.data.cloud.usagePercent
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.brandInk
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.state.AccountUiState

/**
 * Apart from the scroll position, the screen remembers nothing, so its content changes only when
 * it is recomposed with a new state; for example, the logout confirmation appears only after the
 * caller sets logoutArmed.
 */
@Composable
fun AccountScreen(
    state: AccountUiState,
    onRefresh: () -> Unit,
    onAskLogout: () -> Unit,
    onCancelLogout: () -> Unit,
    onDismissNote: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current

    // The outer column fills the screen so that the weighted inner column below can take exactly
    // the height left under the top bar.
    Column(modifier = modifier.fillMaxSize()) {
        // While profileLoading is true, the refresh glyph switches its spoken description and tint
        // but stays clickable, so onRefresh can be called again during a load.
        RdTopBar(
            title = stringResource(R.string.acct_title),
            onBack = onClose,
            actions = {
                val spinning = state.profileLoading
                GlyphTool(
                    RdIcon.Refresh,
                    contentDescription =
                        stringResource(if (spinning) R.string.acct_refreshing else R.string.acct_refresh),
                    tint = if (spinning) brand2 else null,
                    onClick = onRefresh,
                )
            },
        )

        // weight(1f) gives this column the remaining height, which verticalScroll needs as a
        // bounded viewport; because padding comes after verticalScroll, the 16dp side inset
        // scrolls along with the content instead of shrinking the viewport.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 2.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The banner is shown whenever note is non-null and stays until the caller clears note
            // after onDismissNote; it always uses the danger tone, whatever the message.
            state.note?.let { msg ->
                InfoBanner(
                    text = msg,
                    color = danger,
                    onDismiss = onDismissNote,
                )
            }

            // identity
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
            ) {
                // The avatar tile applies clip before background so the gradient is cut to the
                // 16dp rounded corners.
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(Brush.linearGradient(listOf(brand2, brand))),
                    contentAlignment = Alignment.Center,
                ) {
                    // Shows the upper-cased first character of the email; an empty email, or one
                    // starting with whitespace, yields a blank string and the fallback letter is
                    // used instead, e.g. "alice@x" gives "A" and "" gives "R".
                    Text(
                        state.email.take(1).uppercase().ifBlank { "R" },
                        style = ty.caption.copy(fontSize = 23.sp, fontWeight = FontWeight.ExtraBold),
                        color = brandInk,
                    )
                }
                // weight(1f) lets the text column take the width left beside the 54dp avatar, so
                // long emails ellipsize instead of pushing the row off screen.
                Column(modifier = Modifier.weight(1f)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // weight with fill = false lets the email shrink and ellipsize when space
                        // is short while the plan chip keeps its full size, yet the email does not
                        // stretch and push the chip to the row end when space is ample.
                        Text(
                            state.email.ifBlank { stringResource(R.string.acct_not_logged_in) },
                            style = ty.caption.copy(fontSize = 15.sp, fontWeight = FontWeight.Bold),
                            color = t.text,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f, fill = false),
                        )
                        // The chip appears only once a subscription is loaded, and it is driven by
                        // the raw plan string rather than by isPro.
                        state.subscription?.let { PlanChip(it.plan) }
                    }
                    Text(
                        state.deviceName,
                        style = ty.caption,
                        color = t.text3,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }

            // subscription card
            val isPro = state.subscription?.plan.equals("pro", ignoreCase = true)
            // isPro compares the raw plan string case-insensitively, so "Pro" and "PRO" both
            // count; with no subscription the nullable plan never equals "pro", so the card falls
            // back to the plain surface gradient and the t.line border.
            AccountCard(
                brush = Brush.linearGradient(
                    if (isPro) listOf(t.heroStart, t.heroEnd) else listOf(t.surface, t.surface2),
                ),
                line = if (isPro) brand.copy(alpha = 0.25f) else t.line,
            ) {
                SectionLabel(stringResource(R.string.acct_subscription))
                val sub = state.subscription
                // Loaded data takes priority over the loading flag, so during a refresh the
                // previous subscription stays visible and the loading line appears only when there
                // is nothing to show yet.
                when {
                    sub != null -> {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                        ) {
                            Text(
                                planTierLabel(planTier(sub.plan)),
                                style = ty.caption.copy(fontSize = 20.sp, fontWeight = FontWeight.ExtraBold),
                                color = t.text,
                            )
                            // planBadge may return null, in which case no status dot or label is
                            // drawn next to the tier name; the dot and label use brand colours
                            // only for pro plans.
                            planBadge(sub.plan, sub.status)?.let { badge ->
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                                ) {
                                    Box(
                                        modifier = Modifier
                                            .size(6.dp)
                                            .clip(CircleShape)
                                            .background(if (isPro) brand else t.text3),
                                    )
                                    Text(
                                        planBadgeLabel(badge),
                                        style = ty.faint.copy(fontWeight = FontWeight.SemiBold),
                                        color = if (isPro) t.brandText else t.text3,
                                    )
                                }
                            }
                        }
                        // The "valid until" line is left out entirely when periodEndLabel yields
                        // null for the period end.
                        periodEndLabel(sub.periodEnd)?.let {
                            Text(
                                stringResource(R.string.acct_valid_until, it),
                                style = ty.caption,
                                color = t.text2,
                            )
                        }
                    }
                    state.profileLoading ->
                        Text(stringResource(R.string.acct_loading), style = ty.faint, color = t.text3)
                    else ->
                        Text(stringResource(R.string.acct_no_subscription), style = ty.faint, color = t.text3)
                }
            }

            // credits card
            AccountCard(
                brush = Brush.linearGradient(listOf(t.surface, t.surface2)),
                line = t.line,
            ) {
                // The weighted spacer pushes the shared-quota caption to the right edge of the
                // header row.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    SectionLabel(stringResource(R.string.acct_credits))
                    Spacer(Modifier.weight(1f))
                    Text(stringResource(R.string.acct_shared_quota), style = ty.faint, color = t.text3)
                }
                val usage = state.usage
                when {
                    usage != null -> {
                        // pct is nullable; when it is null, the bar stays empty and the percentage
                        // text is hidden, while the used and limit figures are still shown.
                        val pct = usagePercent(usage.creditsUsed, usage.creditsLimit)
                        // Bottom alignment, together with the small bottom paddings on the smaller
                        // texts, keeps them visually level with the foot of the large used figure.
                        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text(
                                creditsLabel(usage.creditsUsed),
                                style = ty.caption.copy(fontSize = 27.sp, fontWeight = FontWeight.ExtraBold),
                                color = t.text,
                            )
                            Text(
                                "/ ${creditsLabel(usage.creditsLimit)}",
                                style = ty.caption.copy(fontSize = 13.sp),
                                color = t.text3,
                                modifier = Modifier.padding(bottom = 3.dp),
                            )
                            Spacer(Modifier.weight(1f))
                            Text(
                                stringResource(R.string.acct_used),
                                style = ty.faint,
                                color = t.text3,
                                modifier = Modifier.padding(bottom = 4.dp),
                            )
                        }
                        // This is the progress-bar track, a full-width 6dp strip in surface3 that
                        // the fill box below is drawn into.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(3.dp))
                                .background(t.surface3),
                        ) {
                            // A zero percentage draws no fill at all, rather than an empty rounded
                            // sliver.
                            if (pct != null && pct > 0) {
                                // The fill width is pct as a fraction of the track, e.g. pct 45
                                // gives fillMaxWidth(0.45f); from 80 up the gradient switches from
                                // brand colours to amber-to-danger, so 79 stays brand and 80 turns
                                // amber.
                                Box(
                                    modifier = Modifier
                                        .fillMaxHeight()
                                        .fillMaxWidth(pct / 100f)
                                        .clip(RoundedCornerShape(3.dp))
                                        .background(
                                            if (pct >= 80) {
                                                Brush.horizontalGradient(listOf(amber, danger))
                                            } else {
                                                Brush.horizontalGradient(listOf(brand, brand2))
                                            },
                                        ),
                                )
                            }
                        }
                        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.acct_period_quota), style = ty.faint, color = t.text3)
                            Spacer(Modifier.weight(1f))
                            // The percentage label is rendered only when pct is known, leaving the
                            // quota caption alone otherwise.
                            if (pct != null) {
                                Text("$pct%", style = ty.faint, color = t.text3)
                            }
                        }
                    }
                    // This uses the same ordering as the subscription card: usage data hides the
                    // loading line during a refresh.
                    state.profileLoading ->
                        Text(stringResource(R.string.acct_loading), style = ty.faint, color = t.text3)
                    else ->
                        Text(stringResource(R.string.acct_no_usage), style = ty.faint, color = t.text3)
                }
            }

            // logout
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 22.dp),
            ) {
                // logoutArmed switches between a single logout button and a confirm/cancel pair;
                // both the plain button and the confirm button call onAskLogout, so only the state
                // supplied by the caller tells the first tap apart from the confirming one.
                if (state.logoutArmed) {
                    // clip precedes clickable so the ripple follows the rounded corners, and
                    // padding comes after clickable so the whole padded area is the touch target.
                    Text(
                        stringResource(R.string.acct_confirm_logout),
                        style = ty.bodyStrong.copy(fontSize = 13.sp),
                        color = t.dangerText,
                        modifier = Modifier
                            .clip(RoundedCornerShape(11.dp))
                            .background(danger.copy(alpha = 0.12f))
                            .border(1.dp, danger.copy(alpha = 0.30f), RoundedCornerShape(11.dp))
                            .clickable(
                                onClickLabel = stringResource(R.string.acct_confirm_logout),
                                role = Role.Button,
                                onClick = onAskLogout,
                            )
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                    )
                    // Cancel reuses the drawer_cancel string and only reports onCancelLogout;
                    // clearing logoutArmed is left to the caller.
                    Text(
                        stringResource(R.string.drawer_cancel),
                        style = ty.caption,
                        color = t.text2,
                        modifier = Modifier
                            .clip(RoundedCornerShape(9.dp))
                            .clickable(
                                onClickLabel = stringResource(R.string.drawer_cancel),
                                role = Role.Button,
                                onClick = onCancelLogout,
                            )
                            .padding(horizontal = 18.dp, vertical = 7.dp),
                    )
                } else {
                    // In the unarmed state the button has the same shape and click handling as the
                    // confirm button, but without the tinted background and border.
                    Text(
                        stringResource(R.string.acct_logout),
                        style = ty.bodyStrong.copy(fontSize = 13.sp),
                        color = t.dangerText,
                        modifier = Modifier
                            .clip(RoundedCornerShape(11.dp))
                            .clickable(
                                onClickLabel = stringResource(R.string.acct_logout),
                                role = Role.Button,
                                onClick = onAskLogout,
                            )
                            .padding(horizontal = 18.dp, vertical = 9.dp),
                    )
                }
            }
        }
    }
}

/** 套餐档位芯片。 */
@Composable
private fun PlanChip(plan: String) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current
    // This is the same case-insensitive pro test as the subscription card, applied here to a
    // non-null plan string.
    val isPro = plan.equals("pro", ignoreCase = true)
    // The 999dp corner radius exceeds half the chip height, so the shape renders as a full pill.
    Text(
        planTierLabel(planTier(plan)),
        style = ty.faint.copy(fontSize = 10.5.sp, fontWeight = FontWeight.Bold),
        color = if (isPro) t.brandText else t.text2,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (isPro) brand.copy(alpha = 0.13f) else t.surface2)
            .border(1.dp, if (isPro) brand.copy(alpha = 0.30f) else t.line2, RoundedCornerShape(999.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
    )
}

/**
 * AccountCard is the shared frame for the subscription and credits sections. Children are stacked
 * with 8dp gaps, the brush fill is clipped to 16dp corners and the border is drawn on the same
 * shape. The 14dp padding comes last so content sits inside the border.
 */
@Composable
private fun AccountCard(
    brush: Brush,
    line: Color,
    content: @Composable () -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(brush)
            .border(1.dp, line, RoundedCornerShape(16.dp))
            .padding(14.dp),
        content = { content() },
    )
}

/** 套餐档位显示名。 */
@Composable
fun planTierLabel(tier: PlanTier): String = stringResource(
    when (tier) {
        // Each tier maps to one fixed string resource; the tier itself comes from planTier, which
        // callers apply to the raw plan string first.
        PlanTier.PRO -> R.string.acct_plan_pro
        PlanTier.FREE -> R.string.acct_plan_free
    },
)

/**
 * This is composable because stringResource reads resources from the composition; the when over
 * the enum is exhaustive, so a new PlanBadge constant will not compile until it is given a string
 * here.
 */
@Composable
fun planBadgeLabel(badge: PlanBadge): String = stringResource(
    when (badge) {
        PlanBadge.ACTIVE -> R.string.acct_status_active
        PlanBadge.IN_USE -> R.string.acct_status_in_use
    },
)

/**
 * Maps the drawer's plan state to text; PRO and FREE reuse the account screen's tier strings, so
 * editing those strings changes both places.
 */
@Composable
fun drawerPlanLabel(plan: DrawerPlan): String = stringResource(
    when (plan) {
        DrawerPlan.LOGIN -> R.string.acct_drawer_login
        DrawerPlan.PENDING -> R.string.acct_drawer_pending
        DrawerPlan.PRO -> R.string.acct_plan_pro
        DrawerPlan.FREE -> R.string.acct_plan_free
    },
)
