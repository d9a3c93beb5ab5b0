/*
 * Renders the navigation drawer from HomeUiState and account values, passing every user action to
 * caller-supplied callbacks. The drawer tab in state decides what the device row, search hint and
 * content pane show. The search query is the only state kept here, and it goes to whichever pane
 * is visible. The upper column takes all spare height, so the divider and account footer stay
 * pinned to the bottom.
 */
package dev.beldevio.mobile.feature.drawer

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.GlyphTool
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.state.DeviceTone
import dev.beldevio.mobile.state.HomeUiState

// Drawer layout: device row, session header with tab switch, search, the
// local/remote pane, and the account footer.
@Composable
fun NavDrawer(
  state: HomeUiState,
  accountName: String,
  plan: String,
  badgeCount: Int,
  onOpenSession: (String) -> Unit,
  onSelectLocal: (String) -> Unit,
  onRenameLocal: (String, String) -> Unit,
  onDeleteLocal: (String) -> Unit,
  onNewTask: () -> Unit,
  onToggleGroup: (String) -> Unit,
  onPickTab: (DrawerTab) -> Unit,
  onGoConnect: () -> Unit,
  onGoNotifications: () -> Unit,
  onGoSettings: () -> Unit,
  onGoAccount: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val c = LocalRdTokens.current
  val t = LocalRdType.current
  // Remembered once for this composable, so the typed text survives recomposition and tab
  // switches; it resets only when the drawer leaves composition.
  var query by remember { mutableStateOf("") }
  val isLocal = state.drawerTab == DrawerTab.LOCAL

  // Only the first paired device is shown; with an empty list this is null and the title falls
  // back to the "none" string.
  val device = state.pairedDevices.firstOrNull()
  val deviceTitle = device?.name ?: stringResource(R.string.drawer_device_none)
  // Any plan beginning with "Pro" collapses to "Pro" for the footer, so "Pro Annual" shows as
  // "Pro"; other plans pass through unchanged.
  val devicePlan = if (plan.startsWith("Pro")) "Pro" else plan

  Column(
    modifier =
      modifier
        .fillMaxHeight()
        .widthIn(max = 340.dp)
        .background(Brush.verticalGradient(listOf(c.surface, c.surface2))),
  ) {
    // The weight makes this column fill the height left after the divider and footer are measured.
    Column(
      modifier =
        Modifier
          .weight(1f)
          .fillMaxWidth()
          .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
      // On the local tab the row shows a fixed title with no subtitle or tone; on the remote tab a
      // missing device falls back to the unpaired status text.
      val deviceRowTitle = if (isLocal) "BeldeVio" else deviceTitle
      val deviceRowSubtitle =
        if (isLocal) {
          null
        } else {
          device?.status ?: stringResource(R.string.drawer_device_unpaired)
        }
      val deviceRowTone: DeviceTone? =
        if (isLocal) null else device?.tone

      DeviceRow(
        isLocal,
        deviceRowTitle,
        deviceRowSubtitle,
        deviceRowTone,
        {
          // Local mode selects the fixed id "__local_assistant__" through the same callback the
          // local list uses; remote mode navigates to the connect flow.
          if (isLocal) onSelectLocal("__local_assistant__") else onGoConnect()
        },
      )

      Row(
        modifier =
          Modifier
            .fillMaxWidth()
            .padding(top = 14.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = stringResource(R.string.nav_sessions),
          color = c.text,
          style = t.bodyStrong.copy(fontWeight = FontWeight.ExtraBold),
        )
        // The spacer takes all free width, pushing the tab pill to the right edge.
        Spacer(Modifier.weight(1f))
        TabPill(state.drawerTab, onPickTab)
      }

      // Only the hint follows the tab; the query text is kept, so a filter typed on one tab still
      // applies after switching.
      val searchHint = stringResource(if (isLocal) R.string.drawer_search_local else R.string.drawer_search_remote)
      DrawerSearch(
        query,
        { query = it },
        searchHint,
        onNewTask,
        Modifier.padding(bottom = 8.dp),
      )

      // The pane swaps whenever isLocal flips. The incoming pane fades in over 190 ms and springs
      // from a tenth of the width, while the outgoing one fades over 120 ms and slides over 170
      // ms. For example, with width 300 and switching to local, the new pane starts 30 px to the
      // right and the old one leaves 30 px to the left; the signs reverse for remote.
      AnimatedContent(
        targetState = isLocal,
        modifier = Modifier.weight(1f).fillMaxWidth(),
        transitionSpec = {
          (
            fadeIn(animationSpec = tween(190)) +
              slideInHorizontally(
                animationSpec =
                  spring(
                    dampingRatio = 0.92f,
                    stiffness = 900f,
                  ),
              ) { width -> if (targetState) width / 10 else -width / 10 }
            ) togetherWith (
            fadeOut(animationSpec = tween(120)) +
              slideOutHorizontally(animationSpec = tween(170)) { width ->
                if (targetState) -width / 10 else width / 10
              }
            )
        },
        label = "drawerPane",
      ) { local ->
        if (local) {
          // The local pane receives just the session list and selection, while the remote pane
          // takes the whole state.
          LocalPane(
            state.localSessions,
            state.selectedId,
            query,
            onSelectLocal,
            onRenameLocal,
            onDeleteLocal,
          )
        } else {
          RemotePane(
            state,
            query,
            onOpenSession,
            onToggleGroup,
          )
        }
      }
    }

    // A 1 dp line in the token line colour separates the scrolling content from the footer.
    Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(c.line))

    Row(
      modifier =
        Modifier
          .fillMaxWidth()
          .padding(start = 14.dp, top = 8.dp, end = 6.dp, bottom = 12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Only the avatar and name block open the account screen, not the whole footer row.
      Row(
        modifier = Modifier.clickable(onClick = onGoAccount),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        BrandAvatar(28.dp, 12.sp)
        // The 118 dp cap, together with single-line ellipsis, truncates long names and plans so
        // the icons keep their space.
        Column(modifier = Modifier.widthIn(max = 118.dp)) {
          Text(
            text = accountName,
            color = c.text,
            style = t.caption.copy(fontWeight = FontWeight.SemiBold),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
          Text(
            text = devicePlan,
            color = c.text3,
            style = t.faint,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
          )
        }
      }
      Spacer(Modifier.weight(1f))
      // The badge count is passed through unchanged; GlyphTool decides how it is shown.
      GlyphTool(icon = RdIcon.Bell, contentDescription = stringResource(R.string.nav_notifications), onClick = onGoNotifications, badge = badgeCount)
      GlyphTool(RdIcon.Gear, stringResource(R.string.nav_settings), onGoSettings)
    }
  }
}
