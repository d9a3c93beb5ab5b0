/*
 * Renders the connect-device screen and the pair-code entry screen with Jetpack Compose.
 * ConnectScreen turns one ConnectUiState into a top bar and a single lazy list of sections:
 * feedback message, current connection, scan entry, hints, trusted desktops and route status.
 * NowRow, TrustedRow and RouteRow each turn one model value into a RowCard. They share IconBox for
 * the leading glyph and routeLabel for route names. ScanFallbackScreen keeps its input text, its
 * scan-or-type mode and a submitted flag in remembered state. It auto-submits a prefilled code
 * once and passes every code to onSubmit trimmed.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.RdButton
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.components.RowCard
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.components.StatusDot
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.designsystem.infoBlue
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.DeviceDisplay
import dev.beldevio.mobile.domain.model.RouteKind
import dev.beldevio.mobile.domain.model.RouteState
import dev.beldevio.mobile.domain.model.RouteStatus
import dev.beldevio.mobile.domain.model.TrustedDesktop
import dev.beldevio.mobile.state.ConnectUiState
import dev.beldevio.mobile.feature.home.rerun
import dev.beldevio.mobile.feature.home.updateChangedFlags
import kotlinx.coroutines.delay

/**
 * 「连接设备」屏：当前连接、连接新设备、受信任的电脑与路由状态。
 *
 * - 已连接 → 后端名走 [DeviceDisplay]。
 * - 有预填配对码 → 直接调 [onScan]。
 * - 受信任的电脑点「忘」→ 调 [onForgetDesktop]，传该电脑的公钥。
 */
@Composable
fun ConnectScreen(
    state: ConnectUiState,
    onBack: () -> Unit,
    onScan: () -> Unit,
    onDismissMessage: () -> Unit,
    onDisconnect: () -> Unit,
    onForgetDesktop: (String) -> Unit = {},
) {
    // 有预填配对码 → 直接走 onScan。
    LaunchedEffect(state.prefillPayload) {
        // The effect is keyed on prefillPayload, so it runs when the screen enters composition and
        // again each time the payload value changes. Each new non-null payload calls onScan once.
        // Returning to null does nothing.
        if (state.prefillPayload != null) onScan()
    }
    // Tokens are read once here and passed down to the hint and step items, which take them as a
    // parameter.
    val tokens = LocalRdTokens.current
    Column(Modifier.fillMaxSize()) {
        // The subtitle when is an expression over ConnectionState, so every state must have a
        // branch. A new state that is not handled stops the build rather than leaving the subtitle
        // empty.
        RdTopBar(
            title = stringResource(R.string.settings_connect_device),
            onBack = onBack,
            subtitle =
                when (val c = state.connection) {
                    is ConnectionState.Connected -> stringResource(R.string.conn_connected_to, DeviceDisplay.of(c.backendName).primary)
                    // Pairing and Unpaired are matched without is, so they are matched as single
                    // objects, while the other states are matched by type.
                    ConnectionState.Pairing -> stringResource(R.string.conn_pairing_short)
                    is ConnectionState.Reconnecting -> stringResource(R.string.conn_reconnecting_short)
                    is ConnectionState.KeyMismatch -> stringResource(R.string.conn_key_mismatch_short)
                    is ConnectionState.Offline -> stringResource(R.string.conn_offline_short)
                    ConnectionState.Unpaired -> stringResource(R.string.conn_scan_hint_sub)
                },
        )
        // weight(1f) gives the list all the height left below the top bar, so the list scrolls and
        // the bar stays fixed.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // 反馈消息
            state.message?.let { msg ->
                item {
                    // The message item exists only while state.message is non-null. Dismissing
                    // goes back through onDismissMessage, and the card leaves once the state
                    // clears the message.
                    MessageCard(msg, onDismissMessage)
                }
            }

            // Item order here is the on-screen order, from top to bottom.
            item { NowSection(state, onDisconnect) }
            // 连接新设备
            item { ScanSection(state, onScan) }
            item { ConnectHint(tokens) }
            item { PairingSteps(tokens) }

            // 受信任的电脑
            item { TrustedHeader() }
            // With no trusted desktops, the note is added and items(0) then adds nothing, so the
            // note stands alone under its header.
            if (state.trusted.isEmpty()) item { TrustedEmptyNote(tokens) }
            // LazyColumn needs item keys to be unique. Two trusted entries with the same
            // edPublicB64 would make the list throw instead of showing both. The key keeps each
            // row's state tied to its desktop when the list changes.
            items(state.trusted.size, key = { state.trusted[it].edPublicB64 }) { i ->
                TrustedRow(state.trusted[i], onForgetDesktop)
            }

            // 路由状态
            item { RoutesHeader() }
            // Routes are keyed by kind, so the list can hold at most one row per RouteKind.
            items(state.routes.size, key = { state.routes[it].kind }) { i ->
                RouteRow(state.routes[i])
            }
            // The footer is added after the routes, so it stays last even when the route list is
            // empty.
            item { RoutesFooter(tokens) }
        }
    }
}

/** 当前连接状态行（后端名走 [DeviceDisplay]）。 */
@Composable
internal fun NowRow(
    connection: ConnectionState,
    onDisconnect: () -> Unit,
) {
    // Each branch of this when draws exactly one RowCard for the current connection state.
    val tokens = LocalRdTokens.current
    when (connection) {
        is ConnectionState.Connected -> {
            val named = DeviceDisplay.of(connection.backendName)
            // routeLabel always returns a string, so routeText is never null. listOfNotNull below
            // can drop only named.secondary.
            val routeText = routeLabel(connection.route)
            val disconnectLabel = stringResource(R.string.conn_disconnect_this)
            // The accessibility description carries the device name, so a screen reader hears
            // which device will be disconnected.
            val disconnectDesc = stringResource(R.string.conn_disconnect_desc, named.primary)
            RowCard(glowAccent = brand2.copy(alpha = 0.28f)) {
                IconBox(icon = RdIcon.Laptop, active = true)
                Column(Modifier.weight(1f)) {
                    Text(
                        named.primary,
                        color = tokens.text,
                        style = LocalRdType.current.body.copy(fontWeight = FontWeight.SemiBold),
                    )
                    // Route and secondary name are joined with " · ". When named.secondary is
                    // null, only the route label shows, with no trailing separator.
                    Text(
                        listOfNotNull(routeText, named.secondary).joinToString(" · "),
                        color = tokens.text3,
                        style = LocalRdType.current.caption,
                    )
                }
                // clip comes before background and clickable, so both the fill and the touch
                // ripple follow the 9dp rounded shape. heightIn(min = 40.dp) keeps the target at
                // least 40dp tall even with a short label.
                Box(
                    Modifier
                        .heightIn(min = 40.dp)
                        .clip(RoundedCornerShape(9.dp))
                        .background(tokens.surface3)
                        .clickable(
                            role = Role.Button,
                            onClick = onDisconnect,
                            onClickLabel = disconnectLabel,
                        )
                        .semantics {
                            // This description replaces what a screen reader would read from the
                            // inner "disconnect" text with the longer phrase that names the
                            // device.
                            contentDescription = disconnectDesc
                        }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.conn_disconnect), color = tokens.text2, style = LocalRdType.current.caption.copy(fontWeight = FontWeight.SemiBold))
                }
            }
        }

        // 密钥已变
        is ConnectionState.KeyMismatch -> {
            RowCard(glowAccent = amber.copy(alpha = 0.3f)) {
                // An inactive IconBox with an amber accent keeps the neutral background and
                // colours only the glyph amber, matching the amber glow and body text.
                IconBox(icon = RdIcon.Laptop, active = false, accent = amber)
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.conn_key_mismatch_title), color = tokens.text, style = LocalRdType.current.body.copy(fontWeight = FontWeight.SemiBold))
                    Text(stringResource(R.string.conn_key_mismatch_body), color = amber, style = LocalRdType.current.caption)
                }
            }
        }

        // 掉线：显示原因
        is ConnectionState.Offline -> {
            RowCard {
                IconBox(icon = RdIcon.Laptop, active = false)
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.conn_offline_title), color = tokens.text, style = LocalRdType.current.body.copy(fontWeight = FontWeight.SemiBold))
                    // The reason string from the Offline state is shown as given, without a
                    // resource lookup.
                    Text(connection.reason, color = tokens.text3, style = LocalRdType.current.caption)
                }
            }
        }

        // 没配过
        is ConnectionState.Unpaired -> {
            RowCard {
                IconBox(icon = RdIcon.Laptop, active = false)
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.conn_unpaired_title2), color = tokens.text, style = LocalRdType.current.body.copy(fontWeight = FontWeight.SemiBold))
                    Text(stringResource(R.string.conn_unpaired_body), color = tokens.text3, style = LocalRdType.current.caption)
                }
            }
        }

        // 重连中 / 配对中
        else -> {
            // This branch catches every state not matched above, which in the subtitle's list are
            // Pairing and Reconnecting. Only Reconnecting gets its own label, and any other state
            // falls to the connecting text.
            RowCard {
                IconBox(icon = RdIcon.Laptop, active = false)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val label =
                        when (connection) {
                            is ConnectionState.Reconnecting -> stringResource(R.string.conn_reconnecting_long)
                            else -> stringResource(R.string.conn_connecting_long)
                        }
                    Text(
                        label,
                        color = tokens.text,
                        style = LocalRdType.current.body.copy(fontWeight = FontWeight.SemiBold),
                    )
                    Text(
                        stringResource(R.string.conn_wait_note),
                        color = tokens.text3,
                        style = LocalRdType.current.caption,
                    )
                }
                // The small spinner sits at the end of the row, where a connected row shows its
                // disconnect button.
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = tokens.text3,
                )
            }
        }
    }
}

/** 受信任电脑行：名字为空白时显示默认名，点「忘」以公钥调 [onForgetDesktop]。 */
@Composable
internal fun TrustedRow(
    desktop: TrustedDesktop,
    onForget: (String) -> Unit,
) {
    val tokens = LocalRdTokens.current
    val named = DeviceDisplay.of(desktop.name)
    // A blank or empty primary name falls back to the unnamed-PC string. The same displayName
    // feeds the forget description, so a screen reader hears the fallback too.
    val displayName = named.primary.ifBlank { stringResource(R.string.conn_unnamed_pc) }
    val forgetLabel = stringResource(R.string.conn_forget_this)
    val forgetDesc = stringResource(R.string.conn_forget_desc, displayName)
    RowCard {
        IconBox(icon = RdIcon.Laptop, active = true)
        Column(Modifier.weight(1f)) {
            Text(
                displayName,
                color = tokens.text,
                style = LocalRdType.current.body.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                stringResource(R.string.conn_trusted_sub),
                color = tokens.text3,
                style = LocalRdType.current.caption,
            )
        }
        // Unlike the disconnect button, this box has no background, so it shows as plain text with
        // a rounded ripple.
        Box(
            Modifier
                .heightIn(min = 40.dp)
                .clip(RoundedCornerShape(9.dp))
                .clickable(
                    role = Role.Button,
                    onClick = { onForget(desktop.edPublicB64) },
                    onClickLabel = forgetLabel,
                )
                .semantics {
                    contentDescription = forgetDesc
                }
                .padding(horizontal = 10.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(stringResource(R.string.conn_forget), color = tokens.text3, style = LocalRdType.current.caption)
        }
    }
}

/** 路由种类的显示名。 */
@Composable
private fun routeLabel(kind: RouteKind): String = when (kind) {
    // This when is exhaustive over RouteKind with no else, so a new kind will not compile until it
    // gets a label.
    RouteKind.LAN -> stringResource(R.string.conn_route_lan)
    RouteKind.CLOUD_RELAY -> stringResource(R.string.conn_route_cloud)
    RouteKind.SELF_HOSTED_RELAY -> stringResource(R.string.conn_route_selfhost)
}

/**
 * Draws a 32dp rounded tile with an 18dp glyph. active picks a tinted brand2 background and a
 * brand2 glyph, or surface3 with a text2 glyph. A non-null accent overrides only the glyph colour.
 */
@Composable
private fun IconBox(icon: RdIcon, active: Boolean, accent: Color? = null) {
    val tokens = LocalRdTokens.current
    Box(
        Modifier
            .size(32.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (active) brand2.copy(alpha = 0.14f) else tokens.surface3),
        contentAlignment = Alignment.Center,
    ) {
        // accent ?: if (...) reads as accent ?: (if active brand2 else text2). For example, active
        // = true with accent = null gives brand2, and any accent wins whatever active is.
        RdGlyph(
            icon = icon,
            tint = accent ?: if (active) brand2 else tokens.text2,
            modifier = Modifier.size(18.dp),
        )
    }
}

/** 路由状态行。 */
@Composable
internal fun RouteRow(route: RouteStatus) {
    val tokens = LocalRdTokens.current
    // Each route state maps to a pair of dot colour and status text, and the pair is split into
    // dot and state. Example: DEGRADED gives amber and the degraded string.
    val (dot, state) =
        when (route.state) {
            RouteState.CONNECTED -> brand2 to stringResource(R.string.conn_route_connected)
            RouteState.DEGRADED -> amber to stringResource(R.string.conn_route_degraded)
            RouteState.UNCONFIGURED -> tokens.text3 to stringResource(R.string.conn_route_unconfig)
            RouteState.DOWN -> danger to stringResource(R.string.conn_route_unreach)
        }
    val kindLabel = routeLabel(route.kind)
    // The status Row's description combines kind, status text and detail, so one focus stop reads
    // the whole route.
    val rowDesc = stringResource(R.string.conn_route_desc, kindLabel, state, route.detail)
    RowCard {
        // The cloud icon is drawn active only for CONNECTED routes. DEGRADED, UNCONFIGURED and
        // DOWN all get the neutral tile.
        IconBox(icon = RdIcon.Cloud, active = pairedOf(route))
        Column(Modifier.weight(1f)) {
            Text(
                kindLabel,
                color = tokens.text,
                style = LocalRdType.current.body.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                route.detail,
                color = tokens.text3,
                style = LocalRdType.current.caption,
            )
        }
        // 状态点 + 状态字
        Row(
            modifier = Modifier.semantics { contentDescription = rowDesc },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            StatusDot(color = dot)
            Text(
                state,
                color = if (route.state == RouteState.CONNECTED) brand2 else tokens.text3,
                style = LocalRdType.current.faint.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}

/**
 * Returns true only for RouteState.CONNECTED.
 */
private fun pairedOf(route: RouteStatus): Boolean = route.state == RouteState.CONNECTED

/**
 * 配对反馈文案是否算错误（决定 banner 配色：危险 vs 信息）。
 *
 * 按文案里是否含错误用词判断。
 */
fun pairingBannerDanger(msg: String): Boolean =
    listOf(
        "配对失败",
        "没发出去",
        "没断开",
        "校验过了，但",
        "配对校验失败",
        "这张配对码读不完整",
        "配对码里的",
        "已中止",
    ).any { msg.contains(it) }

/**
 * 扫码页与手输配对码兜底页。
 *
 * 没有预填码时先显示扫码（[QrScannerView]），可切到手输；扫到或手输的码都走 [onManualPayload]。
 */
@Composable
fun ScanFallbackScreen(
    onClose: () -> Unit,
    onManualPayload: (String) -> Unit,
    prefillPayload: String? = null,
    message: String? = null,
    onMessageShown: () -> Unit = {},
    // 已绑上的桌面名：非空时显示回切提示，提交后停 1 秒调 onClearBound。
    boundName: String? = null,
    onClearBound: () -> Unit = {},
) {
    // Everything below is remembered without keys. A later change to prefillPayload does not reset
    // payload or manualEntry, which keep what was set on first composition.
    val tokens = LocalRdTokens.current
    // 输入框内容，预填码作初值。
    var payload by remember { mutableStateOf(prefillPayload ?: "") }
    // 有预填码时直接进手输态。
    var manualEntry by remember { mutableStateOf(prefillPayload != null) }
    // 本页是否已提交过。
    var submitted by remember { mutableStateOf(false) }
    // 预填码未被改动 → 进页自动提交一次。
    LaunchedEffect(prefillPayload) {
        // The payload == prefillPayload check stops a later prefillPayload change from submitting
        // after the user has edited the field. Example: prefillPayload " ab " arrives first,
        // payload equals it, and onManualPayload receives "ab".
        if (prefillPayload != null && payload == prefillPayload) {
            // submitted is set before onManualPayload, so the delayed-return effect below can fire
            // once boundName arrives.
            submitted = true
            onManualPayload(prefillPayload.trim())
        }
    }

    // 提交后已绑上 → 停 1 秒再切走。
    LaunchedEffect(submitted, boundName) {
        // Because the effect is keyed on both values, a boundName change during the wait restarts
        // the one-second delay. boundName turning null cancels it before onClearBound.
        if (submitted && boundName != null) {
            delay(1_000)
            onClearBound()
        }
    }

    // 扫码态
    if (!manualEntry) {
        // The scanner gets boundName only after something was submitted on this page. A boundName
        // already present on entry is not shown there.
        QrScannerView(
            onScanned = { scanned ->
                payload = scanned
                submitted = true
                onManualPayload(scanned.trim())
            },
            onOpenFallback = { manualEntry = true },
            onBack = onClose,
            boundName = if (submitted) boundName else null,
            errorMessage = message,
            onDismissError = onMessageShown,
        )
        // The early return means only one mode renders per composition. Setting manualEntry to
        // true recomposes into the form below, and the back-to-scan button sets it to false again.
        return
    }

    // 手输态：可滚动并避开键盘。
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars)
            .verticalScroll(rememberScrollState())
            .imePadding(),
    ) {
        RdTopBar(
            title = stringResource(R.string.conn_scan_title),
            onBack = onClose,
            subtitle = stringResource(R.string.conn_paste_sub),
        )
        // 配对反馈 banner：含错误用词走危险色，否则信息色
        if (message != null) {
            // The banner colour comes from pairingBannerDanger: a message containing one of its
            // listed phrases uses danger, and any other message uses infoBlue.
            InfoBanner(
                text = message,
                color = if (pairingBannerDanger(message)) danger else infoBlue,
                onDismiss = onMessageShown,
                modifier = Modifier.padding(horizontal = 20.dp),
            )
        }
        Column(
            Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val pasteCodeDescription = stringResource(R.string.conn_pair_code_desc)
            Text(
                stringResource(R.string.conn_paste_explain),
                color = tokens.text2,
                style = LocalRdType.current.caption,
            )
            // The field keeps exactly what was typed or pasted. Trimming happens only when the
            // code is passed to onManualPayload.
            OutlinedTextField(
                value = payload,
                onValueChange = { payload = it },
                label = { PasteLabel() },
                modifier = Modifier.fillMaxWidth().semantics { contentDescription = pasteCodeDescription },
                singleLine = true,
            )
            // 有内容且不在回切中才可点
            val connectArmed = payload.isNotBlank() && boundName == null
            // The button is disabled for whitespace-only input and while boundName is set. Its
            // click trims the text, so "  code  " is submitted as "code".
            RdButton(
                label = stringResource(R.string.conn_connect_btn),
                onClick = { submitted = true; onManualPayload(payload.trim()) },
                modifier = Modifier.fillMaxWidth(),
                primary = true,
                enabled = connectArmed,
            )
            // This notice shows whenever boundName is non-null, even if nothing was submitted on
            // this page.
            if (boundName != null) {
                InfoBanner(
                    text = stringResource(R.string.conn_bound_reverting, boundName),
                    color = infoBlue,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            RdButton(
                label = stringResource(R.string.conn_back_to_scan),
                onClick = { manualEntry = false },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                stringResource(R.string.conn_back_to_scan_note),
                color = tokens.text3,
                style = LocalRdType.current.faint,
            )
            // A 4dp spacer at the end leaves a little room below the last text when the column is
            // scrolled to the bottom.
            Spacer(Modifier.size(4.dp))
        }
    }
}

/** 扫码/手输交出的配对码：[ScanFallbackScreen] 的 onManualPayload 收到的就是它。 */
typealias BondedDevice = String

/**
 * [ScanFallbackScreen] 的重跑（[ScanFallbackRestart] 持有）：七个实参按
 * 原位置交回，[changed] 是当时的变更位。
 */
internal fun restartScanFallbackScreen(
    onClose: () -> Unit,
    onManualPayload: (BondedDevice) -> Unit,
    prefillPayload: String,
    message: String,
    onMessageShown: () -> Unit,
    boundName: String,
    onClearBound: () -> Unit,
    changed: Int,
    @Suppress("UNUSED_PARAMETER") defaults: Int,
    composer: Composer,
    @Suppress("UNUSED_PARAMETER") force: Int,
) = composer.rerun(updateChangedFlags(changed or 1)) {
    ScanFallbackScreen(onClose, onManualPayload, prefillPayload, message, onMessageShown, boundName, onClearBound)
}

/** 「受信任的电脑」分节标题。 */
@Composable
internal fun TrustedHeader() = SectionLabel(stringResource(R.string.conn_trusted_section))

/** 「路由状态」分节标题。 */
@Composable
internal fun RoutesHeader() = SectionLabel(stringResource(R.string.conn_routes_section))

/** 手输配对码输入框的标签。 */
@Composable
internal fun PasteLabel() = Text(stringResource(R.string.conn_pair_code_label))
