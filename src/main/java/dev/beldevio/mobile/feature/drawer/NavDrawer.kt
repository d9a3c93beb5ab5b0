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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import dev.beldevio.mobile.domain.repo.LocalSessionHead
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import dev.beldevio.mobile.components.SessionRow
import dev.beldevio.mobile.feature.home.GroupHeader
import dev.beldevio.mobile.state.SessionGrouping
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.components.StatusDot
import dev.beldevio.mobile.designsystem.amber
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import dev.beldevio.mobile.designsystem.brandInk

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

/*
 * Draws the local-session section of a navigation drawer as a scrolling column with a heading, one
 * row per session from localRowsToDraw, and a message when no rows remain. A long press swaps a
 * row for an action row that carries its own draft title. Delete, rename and cancel all clear that
 * selection, and the caller's callbacks receive the session id. Selection and draft state live
 * only in this pane, while the active session comes from the caller.
 */
@Composable
private fun LocalPane(
    sessions: List<LocalSessionHead>,
    activeId: String?,
    query: String,
    onSelect: (String) -> Unit,
    onRename: (String, String) -> Unit,
    onDelete: (String) -> Unit,
) {
    val tokens = LocalRdTokens.current
    val typography = LocalRdType.current
    // Read once per composition, so row selection and subtitles share one timestamp, which only
    // changes when the pane recomposes.
    val now = System.currentTimeMillis()
    val rows = localRowsToDraw(sessions, query, now)
    // 选中的行显示删除/重命名操作行
    var selectedId by remember { mutableStateOf<String?>(null) }
    // Seeded with the row's title on long press and passed unchanged to onRename, with no trimming
    // or empty check here.
    var draft by remember { mutableStateOf("") }
    var editing by remember { mutableStateOf(false) }
    // The column scrolls because the row count is unbounded, and imePadding adds room for the
    // keyboard while the rename field is open.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.drawer_local_section),
            color = tokens.text3,
            style = typography.caption.copy(fontWeight = FontWeight.SemiBold),
            modifier = Modifier.padding(start = 4.dp, top = 14.dp, end = 0.dp, bottom = 4.dp),
        )
        rows.forEach { row ->
            if (selectedId == row.id) {
                LocalSessionActionRow(
                    text = draft,
                    confirming = editing,
                    onTextChange = { draft = it },
                    onDelete = { editing = true },
                    onConfirmDelete = {
                        onDelete(row.id)
                        selectedId = null
                        editing = false
                    },
                    onSave = {
                        onRename(row.id, draft)
                        selectedId = null
                        editing = false
                    },
                    onCancel = {
                        selectedId = null
                        editing = false
                    },
                )
            } else {
                // The resource id and its one format argument both come from the row and the same
                // now.
                val (resId, arg) = localSubtitleRes(row, now)
                LocalSessionRow(
                    title = localTitleOf(row),
                    subtitle = stringResource(resId, arg),
                    selected = row.id == activeId,
                    onClick = { onSelect(row.id) },
                    onLongClick = {
                        selectedId = row.id
                        draft = localTitleOf(row)
                        editing = false
                    },
                )
            }
        }
        if (rows.isEmpty()) {
            // The message kind depends only on the query, and the not-found text shows the query
            // trimmed.
            val text = when (localEmptyKind(query)) {
                LocalEmptyKind.NO_RECORDS -> stringResource(R.string.drawer_local_no_records)
                LocalEmptyKind.NOT_FOUND -> stringResource(R.string.drawer_local_not_found, query.trim())
            }
            Text(
                text = text,
                color = tokens.text3,
                style = typography.caption,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            )
        }
    }
}

/*
 * Draws the drawer's search pane as one scrolling column. All sessions are filtered by the query,
 * the matches are grouped, and each group gets a header with its rows animated in and out below
 * it. Whether a group is open depends on the state's group choices and selected id. Header taps go
 * up as the group key, and row taps as the session id.
 */
/** 远端搜索：跨全量会话列表搜索 */
@Composable
private fun RemotePane(
    state: HomeUiState,
    query: String,
    onOpenSession: (String) -> Unit,
    onGroupClick: (String) -> Unit,
) {
    val tk = LocalRdTokens.current
    val t = LocalRdType.current
    val results = SessionGrouping.search(state.sessions, query)
    // A query of only spaces counts as no query, so it shows neither the match count nor the
    // not-found text.
    val hasQuery = query.trim().isNotEmpty()
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The count line shows matches against all sessions, for example 3 and 20 when three of
        // twenty sessions match.
        if (hasQuery) {
            Text(
                stringResource(R.string.drawer_match_total, results.size, state.sessions.size),
                modifier = Modifier.padding(start = 2.dp, bottom = 2.dp),
                color = tk.text3,
                style = t.sectionLabel,
            )
        }
        // Shows the trimmed query, so a search for " foo " is echoed as foo.
        if (hasQuery && results.isEmpty()) {
            Text(
                stringResource(R.string.drawer_remote_not_found, query.trim()),
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 6.dp),
                color = tk.text3,
                style = t.caption,
            )
        }
        // Groups are built from the matches only, not from the full session list.
        val groups = SessionGrouping.group(results)
        for (g in groups) {
            // The selected id is passed in so that expansion can also take the open session into
            // account, not only the user's stored choices.
            val expanded = SessionGrouping.isExpanded(g, state.groupChoices, state.selectedId)
            // The lambda is remembered per callback and group, so the header gets the same
            // instance across recompositions until either changes.
            val toggle = remember(onGroupClick, g) { { onGroupClick(g.key) } }
            GroupHeader(group = g, expanded = expanded, onToggle = toggle, drawer = true)
            // The slide offset is a quarter of the content height, so 200 px of rows start 50 px
            // away. Exit runs shorter than enter.
            AnimatedVisibility(
                visible = expanded,
                enter =
                    fadeIn(tween(160)) +
                        slideInVertically(tween(210)) { it / 4 },
                exit =
                    fadeOut(tween(110)) +
                        slideOutVertically(tween(160)) { it / 4 },
            ) {
                Column {
                    for (s in g.sessions) {
                        val sub = SessionGrouping.subtitleOf(g, s)
                        val activeRow = state.selectedId == s.id
                        val rowModifier = Modifier.padding(start = 12.dp, bottom = 4.dp)
                        // This is remembered per callback and session, as is done for the group
                        // toggle.
                        val open = remember(onOpenSession, s) { { onOpenSession(s.id) } }
                        SessionRow(
                            session = s,
                            onClick = open,
                            modifier = rowModifier,
                            subtitle = sub,
                            selected = activeRow,
                            compact = true,
                        )
                    }
                }
            }
        }
        // This needs a blank query, so it never shows together with the not-found text.
        if (!hasQuery && state.sessions.isEmpty()) {
            Text(
                stringResource(R.string.drawer_remote_empty),
                modifier = Modifier.padding(horizontal = 2.dp, vertical = 8.dp),
                color = tk.text3,
                style = t.caption,
            )
        }
    }
}

/*
 * Draws the drawer's two-way Local/Remote switch as a small pill. TabPill measures its inner
 * track, animates a 0-to-1 fraction toward the selected tab, and uses it to slide a half-width
 * thumb under two equal TabTile labels. The selected tab is held by the caller: tapping a tile
 * only reports the choice through onSelect, and the thumb moves once the caller passes the new tab
 * back in.
 */
/**
 * Segmented Local/Remote tab: a pill with a recessed track and a raised `surface`
 * thumb under the active half. The active label uses `text`, the inactive one `text2`
 * on the muted track. Tapping either tile selects that mode.
 */
@Composable
private fun TabPill(tab: DrawerTab, onSelect: (DrawerTab) -> Unit, modifier: Modifier = Modifier) {
    val t = LocalRdTokens.current
    val density = LocalDensity.current
    // Stays 0 until the first layout pass reports a size, so the thumb starts at offset 0 and uses
    // the fixed fallback width.
    var trackWidth by remember { mutableStateOf(0f) }
    val thumbFrac by animateFloatAsState(
        targetValue = if (tab == DrawerTab.LOCAL) 0f else 1f,
        // Critically damped, so the thumb glides without overshoot.
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 1100f),
        label = "segThumb",
    )
    // onSizeChanged comes after the 3.dp padding, so it reports the inner width. For example, 104
    // - 6 = 98.dp, which is 196px at density 2, giving a 98px (49.dp) thumb that sits 98px right
    // when Remote is selected.
    Box(
        modifier = modifier
            .width(104.dp).height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(t.surface3)
            .padding(3.dp)
            .onSizeChanged { trackWidth = it.width.toFloat() },
    ) {
        // Sliding thumb: half the track wide, shifted by the animated fraction of half the track.
        Box(
            modifier = Modifier
                .offset(x = with(density) { (trackWidth / 2 * thumbFrac).toDp() })
                .fillMaxHeight()
                .width(if (trackWidth > 0f) with(density) { (trackWidth / 2).toDp() } else 52.dp)
                .shadow(1.5.dp, RoundedCornerShape(11.dp))
                .clip(RoundedCornerShape(11.dp))
                .background(t.surface),
        )
        // Declared after the thumb, so the labels draw on top of it. Equal weights split the inner
        // width in half, so each tile lines up with one thumb position.
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            TabTile(stringResource(R.string.drawer_tab_local), tab == DrawerTab.LOCAL, Modifier.weight(1f)) { onSelect(DrawerTab.LOCAL) }
            TabTile(stringResource(R.string.drawer_tab_remote), tab != DrawerTab.LOCAL, Modifier.weight(1f)) { onSelect(DrawerTab.REMOTE) }
        }
    }
}

/**
 * A single label cell that fills its weighted share of the track and reports taps. The parent
 * decides which tile is active.
 */
@Composable
private fun TabTile(label: String, active: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current
    // clip comes before clickable, so the touch ripple stays inside the rounded shape. The label
    // never wraps and is clipped when it is too long.
    Box(
        modifier = modifier.fillMaxHeight().clip(RoundedCornerShape(11.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(label, style = ty.caption.copy(fontWeight = FontWeight.SemiBold), color = if (active) t.text else t.text2, maxLines = 1, overflow = TextOverflow.Clip, softWrap = false) }
}

/*
 * Draws a drawer search row: a rounded text field with a search glyph, a placeholder and a clear
 * button, plus a square button for creating something new. The query is hoisted, so the caller
 * owns the text and receives every edit through onQueryChange. Only focus is kept locally, and it
 * drives the field's border and glyph tint.
 */
/**
 * The field shows whatever query the caller passes, so the caller must write each onQueryChange
 * value back into its state or typing will have no visible effect.
 */
@Composable
private fun DrawerSearch(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    onNewClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = LocalRdTokens.current
    val ty = LocalRdType.current
    // One remembered FocusRequester is shared by the text field and the tap overlay, so both refer
    // to the same input across recompositions.
    val focusRequester = remember { FocusRequester() }
    // Starts false and is updated from the field's onFocusEvent, so focus styling follows the real
    // input focus.
    var focused by remember { mutableStateOf(false) }
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // weight(1f) gives the field all the width left after the 40dp new button and the 8dp gap.
        // The border stays 1dp wide and is only recoloured, so focusing never changes the size.
        Row(
            Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(16.dp)).background(t.surface3)
                .border(1.dp, if (focused) brand.copy(alpha = .45f) else Color.Transparent, RoundedCornerShape(16.dp))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp),
        ) {
            RdGlyph(RdIcon.Search, if (focused) brand2 else t.text3, Modifier.size(15.dp))
            Box(Modifier.weight(1f)) {
                // The placeholder is drawn beneath the text field in the same Box and only while
                // the query is empty, so it never overlaps typed text.
                if (query.isEmpty()) Text(placeholder, color = t.text3, maxLines = 1, style = ty.caption)
                BasicTextField(
                    value = query, onValueChange = onQueryChange, singleLine = true,
                    textStyle = ty.caption.copy(color = t.text), keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                        .onFocusEvent { focused = it.isFocused },
                )
                // The overlay is declared after the field, so it sits on top and catches taps.
                // matchParentSize fits it to the Box without affecting measurement. It is removed
                // once text exists, so taps then reach the field for cursor placement.
                if (query.isEmpty()) {
                    // Tapping anywhere over the empty field focuses the input.
                    val searchLabel = stringResource(R.string.drawer_search_action)
                    Box(
                        Modifier.matchParentSize().clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClickLabel = searchLabel,
                        ) { focusRequester.requestFocus() },
                    )
                }
            }
            // Clearing sends an empty string through onQueryChange, which brings back the
            // placeholder and the tap overlay.
            if (query.isNotEmpty()) {
                val clearLabel = stringResource(R.string.drawer_clear_search)
                Box(Modifier.size(20.dp).clip(CircleShape).clickable(onClickLabel = clearLabel) { onQueryChange("") }) {
                    RdGlyph(RdIcon.Close, t.text3, Modifier.size(11.dp).align(Alignment.Center))
                }
            }
        }
        // The 40dp size matches the search field's height, so both controls line up in the row.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(t.surface3)
                .clickable(onClickLabel = stringResource(R.string.drawer_new), onClick = onNewClick),
            contentAlignment = Alignment.Center,
        ) { RdGlyph(RdIcon.NewNote, t.text, stringResource(R.string.drawer_new), Modifier.size(21.dp)) }
    }
}

/*
 * Draws one rounded, clickable device row in the drawer: a leading glyph, a title with an optional
 * subtitle, then a trailing marker. Colours come from the theme tokens and the tone; anything
 * other than ONLINE or WARN, null included, falls back to muted theme colours.
 */
// One device entry in the drawer: the local assistant row ends in a chevron,
// other devices end in a status dot coloured by their tone.
@Composable
private fun DeviceRow(
 isAssistant: Boolean,
 title: String,
 sub: String?,
 tone: DeviceTone?,
 onClick: () -> Unit,
) {
 val t = LocalRdTokens.current
 val ty = LocalRdType.current
 // Only ONLINE counts as online; a null tone is treated like any offline tone.
 val online = tone == DeviceTone.ONLINE
 // Worked out for every row but read only in the non-assistant branch below.
 val dotColor = when (tone) {
  DeviceTone.ONLINE -> brand
  DeviceTone.WARN -> amber
  else -> t.text3
 }
 // The first padding sits outside the clip and background, so the 12dp gap stays untinted. The
 // inner padding comes after clickable, so the whole rounded area responds to taps.
 Row(
  Modifier
   .fillMaxWidth()
   .padding(top = 12.dp)
   .clip(RoundedCornerShape(14.dp))
   .background(if (online) brand.copy(alpha = 0.10f) else t.surface3)
   .clickable(onClick = onClick)
   .padding(horizontal = 12.dp, vertical = 11.dp),
  horizontalArrangement = Arrangement.spacedBy(10.dp),
  verticalAlignment = Alignment.CenterVertically,
 ) {
  val icon = if (isAssistant) RdIcon.Chat else RdIcon.Laptop
  // Non-assistant rows reuse the nav_connect string as their accessibility description.
  val desc = stringResource(if (isAssistant) R.string.drawer_local_assistant_desc else R.string.nav_connect)
  // The assistant glyph is always brand2, even when its tone is not online.
  RdGlyph(icon, if (online || isAssistant) brand2 else t.text2, desc, Modifier.size(17.dp))
  Column(Modifier.weight(1f)) {
   Text(title, color = t.text, style = ty.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
   // When sub is null, no second line is drawn and the row holds only the title.
   sub?.let { Text(it, color = if (online) brand2 else t.text3, style = ty.faint, maxLines = 1, overflow = TextOverflow.Ellipsis) }
  }
  if (isAssistant) {
   RdGlyph(RdIcon.Chevron, t.text3, Modifier.size(13.dp))
  } else {
   StatusDot(dotColor, live = true)
  }
 }
}

/*
 * Draws one selectable session row from caller-supplied strings, a selection flag and tap and
 * long-press callbacks. Colors and text styles come from the LocalRdTokens and LocalRdType
 * composition locals, so the row must be composed under their providers. The selection flag
 * switches three colors together: the row background, the icon circle and the glyph tint.
 */
// A session row with a chat icon, a title and a subtitle; highlighted when selected.
@Composable
private fun LocalSessionRow(
    title: String,
    subtitle: String,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    val rd = LocalRdTokens.current
    val rdType = LocalRdType.current
    // Modifier order matters: clip comes before background and combinedClickable, so both the fill
    // and the press feedback stay inside the 12dp rounded shape. Padding comes last, so the padded
    // margin is tappable too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (selected) rd.surface3 else Color.Transparent)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 8.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // When selected, the 26dp circle is filled with Brand at 14% alpha; otherwise it uses
        // rd.surface2.
        Box(
            modifier = Modifier
                .size(26.dp)
                .clip(CircleShape)
                .background(if (selected) brand.copy(alpha = 0.14f) else rd.surface2),
            contentAlignment = Alignment.Center,
        ) {
            RdGlyph(RdIcon.Chat, if (selected) brand2 else rd.text3, Modifier.size(13.dp))
        }
        // weight(1f) gives the text column all the width left after the 26dp icon and the 10dp
        // gap, which is what lets the title ellipsize instead of pushing past the row.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                style = rdType.caption.copy(fontWeight = FontWeight.SemiBold),
                color = rd.text,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle sets no maxLines, so a long subtitle wraps and makes the row taller.
            Text(
                subtitle,
                style = rdType.faint,
                color = rd.text3,
                modifier = Modifier.padding(top = 1.dp),
            )
        }
    }
}

/*
 * Shows an inline editor for a local session: a single-line text field that takes focus when it
 * appears, above a row with save, cancel and a two-step delete action. The composable keeps no
 * state of its own. The caller owns text and confirming, and this code only reports edits and taps
 * through the callbacks, so the field and the delete label change only when the caller updates
 * those values.
 */
@Composable
private fun LocalSessionActionRow(
    text: String,
    confirming: Boolean,
    onTextChange: (String) -> Unit,
    onDelete: () -> Unit,
    onConfirmDelete: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // remember keeps one FocusRequester across recompositions, so the instance attached to the
    // field is the same one asked for focus.
    val focusRequester = remember { FocusRequester() }
    // A Unit key makes this effect run once, when the row enters composition, so focus is
    // requested on first display only and not again on each keystroke.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(tokens.surface3)
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        BasicTextField(
            value = text,
            onValueChange = onTextChange,
            singleLine = true,
            textStyle = type.caption.copy(color = tokens.text),
            cursorBrush = SolidColor(brand2),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { onSave() }),
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester),
        )
        Row(modifier = Modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ActionChip(stringResource(R.string.drawer_save), onClick = onSave)
            ActionChip(stringResource(R.string.drawer_cancel), onClick = onCancel)
            // The weighted spacer takes up the leftover width, which pushes the delete chip to the
            // right end of the row.
            Spacer(Modifier.weight(1f))
            ActionChip(
                text = stringResource(if (confirming) R.string.drawer_delete_confirm else R.string.drawer_delete),
                danger = confirming,
                onClick = { if (confirming) onConfirmDelete() else onDelete() },
            )
        }
    }
}

/*
 * Holds two private composables for the navigation drawer: a tappable pill chip and a round
 * gradient avatar. Both take their colours and text styles from the design-system composition
 * locals, so they follow whatever theme the surrounding composition provides.
 */
/** Small pill button; [danger] tints it with the danger colour. */
@Composable
private fun ActionChip(text: String, danger: Boolean = false, onClick: () -> Unit) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // Modifier order matters here: clip comes before background and clickable, so both the fill
    // and the press ripple keep the rounded shape, and padding comes last, so the whole padded
    // area is tappable.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (danger) tokens.danger.copy(alpha = 0.16f) else tokens.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    ) {
        // The danger text uses the full danger colour over its own 16%-alpha background, so the
        // chip reads as one tint.
        Text(text, style = type.faint, color = if (danger) tokens.danger else tokens.text)
    }
}

/** Circular brand-gradient avatar showing the "R" mark. */
@Composable
private fun BrandAvatar(
    size: Dp,
    fontSize: TextUnit,
) {
    val type = LocalRdType.current
    // Clipping before the background keeps the diagonal brand2-to-brand gradient inside the
    // circle.
    Box(
        modifier = Modifier
            .size(size)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(brand2, brand))),
        contentAlignment = Alignment.Center,
    ) {
        // Copying the caption style changes only colour, size and weight. The letter size comes
        // from the caller and is not derived from the avatar size.
        Text(
            "R",
            style = type.caption.copy(color = brandInk, fontSize = fontSize, fontWeight = FontWeight.ExtraBold),
        )
    }
}
