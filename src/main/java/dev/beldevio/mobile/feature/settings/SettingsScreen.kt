/*
 * Renders the settings page as a scrolling column of rows. Everything shown comes from the
 * caller's parameters, plus theme tokens, system dark mode and the current app language read from
 * composition locals. Each status row computes a subtitle string and a 9dp dot from the same
 * input. The dot is t.text3 when the feature is off, amber when it is partly set up, and brand2
 * when it is ready. Taps are forwarded to the caller's callbacks, except the language chips, which
 * call AppLocale.switch themselves. HintLine and SettingRow are the shared row builders used
 * throughout.
 */
package dev.beldevio.mobile.feature.settings

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.beldevio.mobile.R
import dev.beldevio.mobile.agent.ScreenEye
import dev.beldevio.mobile.components.ChoiceChip
import dev.beldevio.mobile.components.RdTopBar
import dev.beldevio.mobile.components.SectionLabel
import dev.beldevio.mobile.core.AppLocale
import dev.beldevio.mobile.designsystem.LocalRdTokens
import dev.beldevio.mobile.designsystem.LocalRdType
import dev.beldevio.mobile.designsystem.RdGlyph
import dev.beldevio.mobile.designsystem.RdIcon
import dev.beldevio.mobile.designsystem.amber
import dev.beldevio.mobile.designsystem.brand2
import dev.beldevio.mobile.domain.model.AppLang
import dev.beldevio.mobile.domain.model.ConnectionState
import dev.beldevio.mobile.domain.model.DeviceDisplay
import dev.beldevio.mobile.domain.model.ThemeMode
import dev.beldevio.mobile.state.LocalModelGlance
import dev.beldevio.mobile.state.memoryGlance

/**
 * Stateless apart from scroll position, so every change the page shows must arrive through new
 * parameter values. Flags such as pairedOnce, notifyPermission and batteryExempt only gate which
 * rows and hints appear. Nothing here checks them.
 */
@Composable
fun SettingsScreen(
  connection: ConnectionState,
  demo: Boolean,
  keepAlive: Boolean,
  notifyPermission: Boolean,
  pairedOnce: Boolean,
  batteryExempt: Boolean,
  theme: ThemeMode,
  localModelGlance: LocalModelGlance,
  localMemoryCount: Int,
  rulesGlance: String,
  noteAccess: Boolean,
  noteLive: Boolean,
  vaultLabel: String?,
  vaultLive: Boolean,
  screenEye: ScreenEye,
  onKeepAlive: (Boolean) -> Unit,
  onTheme: (ThemeMode) -> Unit,
  onOpenNotificationSettings: () -> Unit,
  onOpenNoteAccessSettings: () -> Unit,
  onOpenScreenAccessSettings: () -> Unit,
  onPickVault: () -> Unit,
  onRevokeVault: () -> Unit,
  onOpenBatterySettings: () -> Unit,
  onOpenConnect: () -> Unit,
  onOpenLocalModels: () -> Unit,
  onOpenLocalMemory: () -> Unit,
  onOpenAutomations: () -> Unit,
  onOpenRules: () -> Unit,
  onOpenAbout: () -> Unit,
  onBack: () -> Unit,
  modifier: Modifier = Modifier,
) {
  val t = LocalRdTokens.current
  val typo = LocalRdType.current
  val dark = isSystemInDarkTheme()
  val ctx = LocalContext.current
  // The chips below compare against this value both to mark the selected language and to skip
  // switching to the language already in use.
  val lang = AppLocale.current.value
  Column(modifier.fillMaxSize()) {
    RdTopBar(stringResource(R.string.settings_title), onBack = onBack)
    // weight(1f) gives the scroll area the height left under the top bar. A bounded height is what
    // lets verticalScroll work inside the outer Column.
    Column(
      Modifier
        .fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 14.dp, vertical = 10.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      SectionLabel(stringResource(R.string.settings_section_connect))
      // Exhaustive over the ConnectionState cases. For example, Reconnecting with attempt = 3
      // formats 3 into settings_reconnecting, and Offline formats its reason string into
      // settings_offline_with.
      val connectSub =
        when (connection) {
          is ConnectionState.Connected ->
            stringResource(R.string.settings_connected_with, DeviceDisplay.of(connection.backendName).primary)
          ConnectionState.Unpaired -> stringResource(R.string.settings_unpaired)
          is ConnectionState.Pairing -> stringResource(R.string.settings_pairing)
          is ConnectionState.Reconnecting -> stringResource(R.string.settings_reconnecting, connection.attempt)
          is ConnectionState.KeyMismatch -> stringResource(R.string.settings_key_mismatch)
          is ConnectionState.Offline -> stringResource(R.string.settings_offline_with, connection.reason)
        }
      // Dot colour is brand2 for Connected and t.text3 for Unpaired or Offline. Pairing,
      // Reconnecting and KeyMismatch all fall to amber.
      SettingRow(RdIcon.Laptop, stringResource(R.string.settings_connect_device), connectSub, onClick = onOpenConnect) {
        Box(
          Modifier
            .size(9.dp)
            .clip(CircleShape)
            .background(
              when (connection) {
                is ConnectionState.Connected -> brand2
                ConnectionState.Unpaired, is ConnectionState.Offline -> t.text3
                else -> amber
              },
            ),
        )
      }

      SectionLabel(stringResource(R.string.settings_section_assistant))
      SettingRow(
        RdIcon.Chat,
        stringResource(R.string.settings_local_model),
        localModelGlance.text,
        onClick = onOpenLocalModels,
      ) {
        // The dot tracks only localModelGlance.usable, while the subtitle is localModelGlance.text as given.
        Box(
          Modifier
            .size(9.dp)
            .clip(CircleShape)
            .background(if (localModelGlance.usable) brand2 else t.text3),
        )
      }
      // memoryGlance picks a string resource from the count. The same count is then passed as the
      // format argument.
      SettingRow(RdIcon.Inbox, stringResource(R.string.settings_memory),
        stringResource(memoryGlance(localMemoryCount), localMemoryCount), onClick = onOpenLocalMemory)
      val vaultSub =
        when {
          // The null check comes first so vaultLabel is smart-cast to non-null in the two branches
          // that format it.
          vaultLabel == null -> stringResource(R.string.settings_vault_none)
          !vaultLive -> stringResource(R.string.settings_vault_broken, vaultLabel)
          else -> stringResource(R.string.settings_vault_ready, vaultLabel)
        }
      // The row always calls onPickVault, even when a folder is already set. Revoking is only
      // reachable through the hint line below.
      SettingRow(RdIcon.Folder, stringResource(R.string.settings_read_files), vaultSub, onClick = onPickVault) {
        Box(
          Modifier
            .size(9.dp)
            .clip(CircleShape)
            .background(
              when {
                vaultLabel == null -> t.text3
                vaultLive -> brand2
                else -> amber
              },
            ),
        )
      }
      // The revoke hint appears for any chosen folder, whether it is live or broken.
      if (vaultLabel != null) {
        HintLine(
          stringResource(R.string.settings_vault_hint),
          stringResource(R.string.settings_vault_revoke),
          onRevokeVault,
        )
      }

      // Missing access outranks an unbound listener. The dot uses the same order: t.text3, then
      // amber, then brand2.
      val noteSub = when {
        !noteAccess -> stringResource(R.string.settings_notif_off)
        !noteLive -> stringResource(R.string.settings_notif_unbound)
        else -> stringResource(R.string.settings_notif_on)
      }
      SettingRow(RdIcon.Inbox, stringResource(R.string.settings_read_notifications),
        noteSub, onClick = onOpenNoteAccessSettings) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(
          if (!noteAccess) t.text3 else if (!noteLive) amber else brand2))
      }

      // In demo mode the whole keep-alive block, including both gate hints, is hidden.
      if (!demo) {
        // The first failing condition wins. With pairedOnce = true, notifyPermission = false and
        // keepAlive = true, the subtitle is the notification-denied text rather than the on text.
        val keepSub = when {
          !pairedOnce -> stringResource(R.string.settings_keep_unpaired)
          !notifyPermission -> stringResource(R.string.settings_keep_notif_denied)
          keepAlive -> stringResource(R.string.settings_keep_on)
          else -> stringResource(R.string.settings_keep_off)
        }
        SettingRow(RdIcon.Activity, stringResource(R.string.settings_keep_alive), keepSub,
          onClick = if (pairedOnce) { { onKeepAlive(!keepAlive) } } else null) {
          Switch(keepAlive, onKeepAlive, enabled = pairedOnce)
        }
        // The gate hints appear only while keep-alive is on and pairing has happened. The
        // notification hint and the battery hint are independent, so both can show at once.
        if (keepAlive && pairedOnce && !notifyPermission) {
          HintLine(
            stringResource(R.string.settings_notif_gate_hint),
            stringResource(R.string.settings_open_in_system),
            onOpenNotificationSettings,
          )
        }
        if (keepAlive && pairedOnce && !batteryExempt) {
          HintLine(
            stringResource(R.string.settings_battery_gate_hint),
            stringResource(R.string.settings_exclude_battery),
            onOpenBatterySettings,
          )
        }
      }

      // Exhaustive over ScreenEye, with the dot colour below following the same three cases.
      val eyeSub = when (screenEye) {
        ScreenEye.OFF -> stringResource(R.string.settings_eye_off)
        ScreenEye.NOT_BOUND -> stringResource(R.string.settings_eye_not_bound)
        ScreenEye.READY -> stringResource(R.string.settings_eye_ready)
      }
      SettingRow(RdIcon.Eye, stringResource(R.string.settings_screen_eye), eyeSub, onClick = onOpenScreenAccessSettings) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(when (screenEye) {
          ScreenEye.OFF -> t.text3
          ScreenEye.NOT_BOUND -> amber
          ScreenEye.READY -> brand2
        }))
      }
      if (screenEye == ScreenEye.OFF) {
        // Devices at API level 33 or above get a different explanatory hint. Both hints lead to
        // the same onOpenScreenAccessSettings action.
        val eyeHint = if (Build.VERSION.SDK_INT >= 33) stringResource(R.string.settings_eye_restricted_hint)
          else stringResource(R.string.settings_eye_path_hint)
        HintLine(eyeHint, stringResource(R.string.settings_go_that_page), onOpenScreenAccessSettings)
      }
      if (screenEye == ScreenEye.NOT_BOUND) {
        // NOT_BOUND gets a plain note with no action link, unlike OFF.
        Text(stringResource(R.string.settings_eye_rebind_note), Modifier.padding(horizontal = 2.dp),
          color = t.text3, style = typo.faint)
      }

      SectionLabel(stringResource(R.string.settings_section_automation))
      SettingRow(RdIcon.Clock, stringResource(R.string.settings_scheduled_tasks),
        stringResource(R.string.settings_scheduled_sub), onClick = onOpenAutomations)
      SettingRow(RdIcon.Activity, stringResource(R.string.settings_auto_rules), rulesGlance, onClick = onOpenRules)

      SectionLabel(stringResource(R.string.settings_section_general))
      // In SYSTEM mode the subtitle names the mode the device is currently in, via
      // isSystemInDarkTheme. Pinned modes format their own label instead.
      val themeSub = when (theme) {
        ThemeMode.SYSTEM -> stringResource(if (dark) R.string.settings_theme_follow_dark else R.string.settings_theme_follow_light)
        else -> stringResource(R.string.settings_theme_pinned, themeModeLabel(theme))
      }
      // No onClick, so no chevron. The theme is picked only through the chips below.
      SettingRow(RdIcon.Gear, stringResource(R.string.settings_theme), themeSub)
      Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per ThemeMode entry. Adding an enum value adds a chip, and themeModeLabel's
        // exhaustive when then requires a label for it.
        ThemeMode.entries.forEach { mode ->
          ChoiceChip(label = themeModeLabel(mode), selected = mode == theme, onClick = { onTheme(mode) })
        }
      }
      val langSub = when (lang) {
        AppLang.SYSTEM -> stringResource(R.string.lang_follow_system)
        // Language names are literals in their own script, so they read the same in any locale.
        // Only the SYSTEM label comes from resources.
        AppLang.ZH -> "简体中文"
        AppLang.EN -> "English"
      }
      SettingRow(RdIcon.Chat, stringResource(R.string.settings_language), langSub)
      Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AppLang.entries.forEach { l ->
          val label = when (l) {
            AppLang.SYSTEM -> stringResource(R.string.lang_follow_system)
            AppLang.ZH -> "简体中文"
            AppLang.EN -> "English"
          }
          // Tapping the already-selected language does nothing. Any other chip hands the context
          // and target language to AppLocale.switch.
          ChoiceChip(label = label, selected = l == lang, onClick = { if (l != lang) AppLocale.switch(ctx, l) })
        }
      }
      SettingRow(RdIcon.List, stringResource(R.string.about_title), stringResource(R.string.settings_about_sub), onClick = onOpenAbout)
      // The demo note sits at the very end, after the About row.
      if (demo) {
        Text(
          stringResource(R.string.settings_demo_mode),
          Modifier.padding(top = 6.dp),
          color = t.text3,
          style = typo.faint
        )
      }
      // Leaves empty space after the last item so it does not end flush with the scroll edge.
      Spacer(Modifier.size(16.dp))
    }
  }
}

/**
 * Composable only because stringResource needs composition. It is shared by the theme subtitle and
 * the chip labels.
 */
@Composable
private fun themeModeLabel(mode: ThemeMode): String = stringResource(when (mode) {
  ThemeMode.SYSTEM -> R.string.theme_system
  ThemeMode.DARK -> R.string.theme_dark
  ThemeMode.LIGHT -> R.string.theme_light
})

/**
 * A faint explanatory line with a brand2 action link on its right.
 */
@Composable
private fun HintLine(text: String, actionText: String, onAction: () -> Unit) {
  val t = LocalRdTokens.current
  val typo = LocalRdType.current
  Row(
    Modifier
      .fillMaxWidth()
      .padding(horizontal = 2.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // The weight lets the hint text wrap within the remaining width, so the action link keeps its
    // full size.
    Text(text, Modifier.weight(1f), color = t.text3, style = typo.faint)
    // clip comes before clickable so the press ripple is rounded. The padding after clickable is
    // part of the touch area.
    Text(
      actionText,
      Modifier
        .clip(RoundedCornerShape(6.dp))
        .clickable { onAction() }
        .padding(horizontal = 6.dp, vertical = 2.dp),
      color = brand2,
      style = typo.faint
    )
  }
}

/**
 * Shared card row: icon, title, a one-line subtitle, an optional trailing slot, and a chevron when
 * clickable.
 */
@Composable
private fun SettingRow(
  icon: RdIcon,
  title: String,
  subtitle: String,
  onClick: (() -> Unit)? = null,
  trailing: (@Composable () -> Unit)? = null,
) {
  val t = LocalRdTokens.current
  val typo = LocalRdType.current
  Row(
    Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(12.dp))
      .background(t.surface2)
      .let { if (onClick != null) it.clickable(onClick = onClick) else it }
      .padding(horizontal = 12.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(11.dp),
  ) {
    RdGlyph(icon, t.text2, Modifier.size(17.dp))
    Column(Modifier.weight(1f)) {
      Text(
        title,
        color = t.text,
        style = typo.bodyStrong
      )
      // Limited to one line with an ellipsis, so long vault labels or offline reasons are cut off
      // rather than making the row taller.
      Text(
        subtitle,
        Modifier.padding(top = 1.dp),
        color = t.text3,
        style = typo.faint,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = false
      )
    }
    // The trailing content, such as a status dot or switch, is placed before the chevron, so
    // clickable rows show both.
    trailing?.invoke()
    // Clickable rows show a trailing chevron
    if (onClick != null) RdGlyph(RdIcon.Chevron, t.text3, Modifier.size(13.dp))
  }
}
