/*
 * Renders a passwordless two-step sign-in form from an AccountUiState snapshot and a set of
 * callbacks, keeping no login state of its own beyond focus, caret blink and decoded-image caches.
 * While state.restoring is true only the logo is shown. Otherwise state.codeSent chooses between
 * step one (email, captcha answer and image, then a request-code button) and step two (six code
 * cells, a resend hint and the login button). Field, RdField, CaptchaImage, CodeCells and
 * CtaButton build the styled pieces, and captchaBitmap turns the captcha data URL into a bitmap.
 * Every edit goes out through a callback, so the caller must write the result back into state
 * before the screen changes.
 */
package dev.beldevio.mobile.feature.account

import android.graphics.BitmapFactory
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.components.InfoBanner
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.data.cloud.dataUrlBytes
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.brand
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.designsystem.brandInk
import dev.beldevio.mobile.designsystem.danger
import dev.beldevio.mobile.state.AccountUiState
import dev.beldevio.mobile.feature.home.rerun
import dev.beldevio.mobile.feature.home.updateChangedFlags

/**
 * 登录页。两步：先填邮箱+图形验证码获取邮箱验证码，再填邮箱验证码登录，无密码。
 */
@Composable
fun LoginScreen(
    state: AccountUiState,
    onEmailChange: (String) -> Unit,
    onCaptchaAnswerChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onSubmitEmail: () -> Unit,
    onSubmitCode: () -> Unit,
    onChangeEmail: () -> Unit,
    onDismissNote: () -> Unit,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // The early return skips the top bar and the form, so no back action or input is available
    // until restoring turns false.
    if (state.restoring) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) { BrandMark(56.dp) }
        return
    }
    // Read once per composition; when codeSent flips, the whole middle section swaps between the
    // two steps on the next recomposition.
    val step2 = state.codeSent
    Column(modifier.fillMaxSize()) {
        // A null onBack is passed straight through to RdTopBar, which decides what that means for
        // its back control.
        RdTopBar(stringResource(R.string.login_title), onBack = onBack)
        // 中段可滚动；小屏也只会上滑、不会把按钮/页脚挤出屏幕
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 2.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Logo + 说明
            Column(
                Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(9.dp),
            ) {
                // This is the same 56 dp mark used for the restoring placeholder, so the logo
                // keeps its size when restoring ends.
                BrandMark(56.dp) // 与应用图标同源的 Logo
                Text(
                    stringResource(if (step2) R.string.login_enter_code else R.string.login_welcome),
                    color = tokens.text, style = type.caption.copy(fontSize = 19.sp, fontWeight = FontWeight.ExtraBold),
                )
                // The subtitle appears only on step one; step two shows the destination address
                // row instead.
                if (!step2) {
                    Text(
                        stringResource(R.string.login_same_account),
                        color = tokens.text3, style = type.caption,
                    )
                }
            }
            // Any non-null note is shown on both steps in the danger tone, above the form, until
            // onDismissNote clears it in state.
            state.note?.let { InfoBanner(text = it, color = danger, onDismiss = onDismissNote) }

            // Both branches sit in the same scrolling Column, so they share its 12 dp spacing and
            // horizontal padding.
            if (!step2) {
            // ── 第 1 步：邮箱 + 图形验证码 → 获取邮箱验证码 ──
            Field(stringResource(R.string.login_email)) {
                RdField(
                    value = state.emailDraft,
                    onValueChange = onEmailChange,
                    placeholder = "you@example.com",
                    keyboard = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Field(stringResource(R.string.login_captcha)) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RdField(
                        value = state.captchaAnswer,
                        onValueChange = onCaptchaAnswerChange,
                        placeholder = stringResource(R.string.login_captcha_hint),
                        modifier = Modifier.weight(1f),
                    )
                    // A null captcha passes a null image, which CaptchaImage shows as a fetch
                    // glyph rather than an empty box.
                    CaptchaImage(state.captcha?.image, state.captchaBusy, onRefreshCaptcha)
                }
            }
            // The same cooldownLeftSec value drives both the label and the enabled flag below, so
            // the two always agree.
            val cooldown = state.cooldownLeftSec
            // The label checks sending first, so a send in progress hides the countdown; with
            // sending false and cooldown 30 it shows the resend-count text formatted with 30. The
            // button stays disabled until five things all hold: not sending, zero cooldown, a
            // loaded captcha, an email that passes emailLooksOk and a non-blank captcha answer.
            CtaButton(
                text = when {
                    state.sending -> stringResource(R.string.login_sending)
                    cooldown > 0 -> stringResource(R.string.login_resend_count, cooldown)
                    else -> stringResource(R.string.login_send_code)
                },
                enabled = !state.sending && cooldown == 0 && state.captcha != null &&
                    dev.beldevio.mobile.data.cloud.emailLooksOk(state.emailDraft) &&
                    state.captchaAnswer.isNotBlank(),
                onClick = onSubmitEmail,
            )
        } else {
            // ── 第 2 步：邮箱验证码 → 登录（邮箱锁定，可回改） ──
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.login_sent_to), color = tokens.text2, style = type.caption)
                // weight(1f, fill = false) lets a long address shrink and end in an ellipsis
                // without pushing the edit link off the row, while a short one keeps its natural
                // width.
                Text(
                    state.emailDraft, modifier = Modifier.weight(1f, fill = false),
                    color = tokens.text, style = type.caption.copy(fontWeight = FontWeight.SemiBold),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Clipping comes before clickable, so the press ripple stays inside the rounded 8
                // dp corners, and the padding after it enlarges the touch area.
                Text(
                    stringResource(R.string.login_edit),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClickLabel = stringResource(R.string.login_edit_email), onClick = onChangeEmail)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    color = tokens.linkGreen, style = type.caption.copy(fontWeight = FontWeight.SemiBold),
                )
            }
            // 6 格 OTP：透明输入框叠加接收输入，自绘格子与闪烁光标
            CodeCells(code = state.codeDraft, onCodeChange = onCodeChange)
            // Only when the count has reached zero does the label get a click handler and the link
            // colour; with a positive count it is dimmed plain text and taps do nothing.
            val cooldownB = state.cooldownLeftSec
            Text(
                when {
                    cooldownB > 0 -> stringResource(R.string.login_resend_after, cooldownB)
                    else -> stringResource(R.string.login_resend)
                },
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .then(if (cooldownB > 0) Modifier else Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(role = Role.Button, onClickLabel = stringResource(R.string.login_resend), onClick = onChangeEmail))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                color = if (cooldownB > 0) tokens.text3 else tokens.linkGreen,
                style = type.caption,
            )
            // Login is enabled only when no login is running and codeLooksOk accepts the draft;
            // the label switches to the in-progress text while loggingIn is true.
            CtaButton(
                text = stringResource(if (state.loggingIn) R.string.login_logging_in else R.string.login_title),
                enabled = !state.loggingIn && dev.beldevio.mobile.data.cloud.codeLooksOk(state.codeDraft),
                onClick = onSubmitCode,
            )
            Text(
                stringResource(R.string.login_code_valid),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = tokens.text3, style = type.faint,
            )
            }
        }
        // 脚注沉底可见（在可滚动区之外，避免被登录块顶出屏幕）
        Text(
            "© 2026 BeldeVio · studio.example",
            color = tokens.text3, style = type.disclaimer,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 8.dp, bottom = 14.dp),
        )
    }
}

/**
 * Used both as the restoring placeholder and as the logo on the form; the white rounded box sits
 * behind the launcher foreground drawable so it reads on any theme.
 */
@Composable
private fun BrandMark(size: Dp) {
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(17.dp))
            .background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // 圆角白底，图标整版铺满。
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = "BeldeVio",
            modifier = Modifier.fillMaxSize(),
        )
    }
}

/** 表单字段：上方标签，下方控件。 */
@Composable
private fun Field(label: String, content: @Composable () -> Unit) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // The 6 dp gap separates the label from whatever content supplies; the label is indented 2 dp
    // to line up with the field's rounded edge.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = tokens.text2, style = type.caption.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.padding(start = 2.dp))
        content()
    }
}

/** 输入框：高 48、圆角 14、surface2 底、line2 描边，聚焦时描边高亮。 */
@Composable
private fun RdField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    keyboard: KeyboardOptions = KeyboardOptions.Default,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // The interaction source is remembered so focus state survives recomposition, and
    // collectIsFocusedAsState below turns it into the flag that picks the border colour.
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusedAsState()
    // The field is fixed at 48 dp tall and single-line, and the caller's modifier is applied
    // before that height, so a caller can set width or weight but not height.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        keyboardOptions = keyboard,
        cursorBrush = SolidColor(brand2),
        textStyle = type.body.copy(color = tokens.text),
        interactionSource = interaction,
        modifier = modifier.height(48.dp),
        decorationBox = { inner ->
            Row(
                Modifier.fillMaxSize()
                    .clip(RoundedCornerShape(14.dp))
                    .background(tokens.surface2)
                    .border(1.dp, if (focused) brand.copy(alpha = 0.55f) else tokens.line2, RoundedCornerShape(14.dp))
                    .padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The placeholder and the real text share one Box, with the placeholder drawn
                // first; it is dropped as soon as value has any character, so typed text never
                // overlaps it.
                Box(Modifier.weight(1f)) {
                    if (value.isEmpty()) Text(placeholder, color = tokens.text3, style = type.body)
                    inner()
                }
            }
        },
    )
}

/** 图形验证码：点击图片或刷新徽标即换新。 */
@Composable
private fun CaptchaImage(
    image: String?,
    busy: Boolean,
    onClick: () -> Unit,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // Decoding is keyed on the image string, so the bitmap is rebuilt only when a new captcha
    // arrives, not on every recomposition. A null image or a failed decode both leave bitmap null.
    val bitmap = remember(image) { image?.let(::captchaBitmap) }
    // The whole 104 by 48 dp tile is clickable, so tapping the picture, the badge or the empty
    // tile all call onClick; the click stays active while busy.
    Box(
        Modifier
            .width(104.dp)
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(tokens.surface3)
            .border(1.dp, tokens.line2, RoundedCornerShape(14.dp))
            .clickable(role = Role.Button, onClickLabel = stringResource(R.string.login_captcha_switch), onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // busy wins over an existing bitmap, so the old captcha is hidden while a new one loads.
        if (busy) {
            Text(stringResource(R.string.login_captcha_loading), color = tokens.text3, style = type.faint)
        } else if (bitmap != null) {
            Image(
                bitmap = bitmap,
                contentDescription = stringResource(R.string.login_captcha_desc),
                modifier = Modifier.fillMaxSize().padding(4.dp),
                contentScale = ContentScale.Fit,
            )
            // 换一张的刷新徽标
            Box(
                Modifier.align(Alignment.BottomEnd).padding(5.dp).size(20.dp)
                    .clip(RoundedCornerShape(7.dp)).background(tokens.surface.copy(alpha = 0.75f)),
                contentAlignment = Alignment.Center,
            ) {
                // The badge is drawn after the image inside the same Box, so it sits on top in the
                // bottom-right corner with a translucent backing to stay legible.
                RdGlyph(RdIcon.Refresh, tokens.text2, stringResource(R.string.login_captcha_swap), modifier = Modifier.size(12.dp))
            }
        } else {
            RdGlyph(RdIcon.Refresh, tokens.text3, stringResource(R.string.login_captcha_fetch), modifier = Modifier.size(20.dp))
        }
    }
}

/** 6 格验证码：隐藏输入框接收输入、格子自绘，进入时自动聚焦并拉起数字键盘。 */
@Composable
private fun CodeCells(
    code: String,
    onCodeChange: (String) -> Unit,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    // The requester is remembered so the focus request below targets the same hidden text field
    // across recompositions.
    val focus = remember { FocusRequester() }
    val description = stringResource(R.string.login_code_desc)
    // The caret alpha runs from 1 to 0 in 550 ms and then back, a full blink every 1100 ms, and
    // keeps running for as long as CodeCells is in composition.
    val blink = rememberInfiniteTransition(label = "caret")
    val alpha by blink.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(tween(550, easing = LinearEasing), RepeatMode.Reverse),
        label = "caret",
    )
    // Keyed on Unit, so focus is requested once when step two first appears, which raises the
    // number keyboard without a tap; later recompositions do not refocus.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box(Modifier.fillMaxWidth().padding(vertical = 4.dp), contentAlignment = Alignment.Center) {
        // The field fills the Box through matchParentSize, and its text and cursor are
        // transparent, so it receives taps and key input while the cells below show the digits.
        // Input is reduced to digits and cut to six, so pasting "12-34 567" sends "123456" to
        // onCodeChange.
        BasicTextField(
            value = code,
            onValueChange = { onCodeChange(it.filter(Char::isDigit).take(6)) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            cursorBrush = SolidColor(Color.Transparent),
            textStyle = type.body.copy(color = Color.Transparent),
            modifier = Modifier.matchParentSize().focusRequester(focus).semantics { contentDescription = description },
        )
        // Drawn after the text field, so the cells paint over the invisible input area.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // With code "12", cells 0 and 1 show 1 and 2, cell 2 is the next cell with the
            // highlighted border and blinking caret, and cells 3 to 5 stay empty. At six digits no
            // cell is next, so no caret is drawn.
            repeat(6) { idx ->
                val filled = idx < code.length
                val isNext = idx == code.length
                Box(
                    Modifier
                        .weight(1f)
                        .height(52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(tokens.surface2)
                        .border(1.dp, if (isNext) brand.copy(alpha = 0.6f) else tokens.line2, RoundedCornerShape(12.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    if (filled) {
                        // Indexing is guarded by filled (idx below code.length), so code[idx] is
                        // always within range.
                        Text(code[idx].toString(), color = tokens.text, style = type.caption.copy(fontSize = 22.sp, fontWeight = FontWeight.Bold))
                    } else if (isNext) {
                        Box(Modifier.width(2.dp).height(22.dp).background(brand2.copy(alpha = alpha), RoundedCornerShape(1.dp)))
                    }
                }
            }
        }
    }
}

/** 品牌渐变主按钮；禁用时为 surface2 底加描边。 */
@Composable
private fun CtaButton(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val tokens = LocalRdTokens.current
    val type = LocalRdType.current
    val shape = RoundedCornerShape(14.dp)
    // An enabled button gets a vertical gradient from brand2 at the top to brand at the bottom and
    // no border. A disabled one gets flat surface2 with a line border, and clickable(enabled =
    // false) ignores taps.
    Box(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(shape)
            .background(
                if (enabled) Brush.verticalGradient(listOf(brand2, brand)) else SolidColor(tokens.surface2),
            )
            .then(if (enabled) Modifier else Modifier.border(1.dp, tokens.line, shape))
            .clickable(enabled = enabled, role = Role.Button, onClickLabel = text, onClick = onClick)
            .semantics { contentDescription = text },
        contentAlignment = Alignment.Center,
    ) {
        // The text colour follows enabled, using brandInk on the gradient and the muted text3 on
        // the flat disabled fill.
        Text(text, color = if (enabled) brandInk else tokens.text3, style = type.button)
    }
}

/** data:image/png;base64,... → ImageBitmap，解析失败返回 null（调用方降级占位）。 */
private fun captchaBitmap(dataUrl: String): ImageBitmap? {
    // A string that dataUrlBytes cannot turn into bytes returns null before any decode is tried.
    val bytes = dataUrlBytes(dataUrl) ?: return null
    // decodeByteArray returns null for bytes that are not a supported image, and runCatching turns
    // any thrown exception into null as well, so CaptchaImage only ever sees a bitmap or null.
    return runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }.getOrNull()
}

/**
 * 重组时按捕获的实参重跑 [LoginScreen]（[LoginScreenRestart] 持有）：实参顺序与 [LoginScreen] 一致，
 * 其后是两个变更位、默认位，再是拿到的 composer 与 changed。
 */
internal fun restartLoginScreen(
    state: AccountUiState,
    onEmailChange: (Any?) -> Unit,
    onCaptchaAnswerChange: (Any?) -> Unit,
    onCodeChange: (Any?) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onSubmitEmail: () -> Unit,
    onSubmitCode: () -> Unit,
    onChangeEmail: () -> Unit,
    onDismissNote: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
    changed: Int,
    changed1: Int,
    defaults: Int,
    composer: Composer?,
    force: Int,
) {
    composer?.rerun(updateChangedFlags(changed or 1)) {
        LoginScreen(
            state, onEmailChange, onCaptchaAnswerChange, onCodeChange, onRefreshCaptcha, onSubmitEmail,
            onSubmitCode, onChangeEmail, onDismissNote, onBack, modifier,
        )
    }
}

/** 恢复中提前返回那一支的重跑（[LoginScreenEarlyReturnRestart] 持有）：同一个 [LoginScreen]，同一组实参。 */
internal val restartLoginScreenAfterEarlyReturn = ::restartLoginScreen
