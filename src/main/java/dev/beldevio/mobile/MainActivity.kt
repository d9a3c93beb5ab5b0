/*
 * Hosts the whole UI in one Compose activity, but first tries to hand a home-screen shortcut
 * artifact to the browser and finishes at once if that works. Otherwise it takes the app-wide
 * graph from the application, sets up the locale, and paints the window background from the stored
 * theme mode before the first frame. Inside composition it provides a language-wrapped, themed
 * context and configuration. It also resolves the live theme mode against the system dark setting.
 * An effect keeps the window background and system bar icon contrast in step with that result.
 * onResume re-syncs keep-alive, and onNewIntent repeats the artifact handoff for an activity that
 * is already running.
 */
package dev.beldevio.mobile

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ContextThemeWrapper
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import dev.beldevio.mobile.core.AppLocale
import dev.beldevio.mobile.core.AppTheme
import dev.beldevio.mobile.data.agent.ArtifactShortcut
import dev.beldevio.mobile.designsystem.BeldeVioTheme
import dev.beldevio.mobile.designsystem.darkBg
import dev.beldevio.mobile.designsystem.lightBg
import dev.beldevio.mobile.feature.notify.KeepAlive
import dev.beldevio.mobile.ui.AppRoot
import java.time.LocalDate

/**
 * 单 Activity + Compose。
 *
 * 主题跟随：读持久化的 ThemeMode，将状态栏/导航栏前景色
 * 与 [BeldeVioTheme] 透传同一个*真实*深浅（ThemeMode.resolve）。
 * 窗口背景写成主题底色，消除夜间首帧白底闪烁。
 */
class MainActivity : ComponentActivity() {

    /** 让系统级资源也走当前语言（[AppLocale]）。 */
    override fun attachBaseContext(newBase: Context) {
        // Wrapping at attach time means every resource looked up through this activity's base
        // context sees the wrapped configuration from the start.
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // 边到边：内容画到状态栏/导航栏后；在 super.onCreate 之前启用。
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // 主屏快捷方式带来的 artifact：交给 [ArtifactShortcut.browserHandoff]，
        // 成功交接则直接结束本 Activity；无 intent/空值 → 照常启动。
        val deepLink = intent?.getStringExtra("rb_shortcut_artifact")
            ?.takeIf { it.isNotBlank() }
        // The handoff is only attempted for a non-blank value. If it returns false, startup
        // continues normally with the extra still in the intent.
        if (deepLink != null && ArtifactShortcut.browserHandoff(this, deepLink)) {
            finish()
            return
        }
        // The cast relies on the application class being BeldeVioApp. Its onCreate assigns
        // graph before any activity is created, so the lateinit is set by now.
        val graph = (application as BeldeVioApp).graph
        // This runs before setContent, whose composition reads AppLocale.current.
        AppLocale.init(this)
        // 冷启动先用持久化的首选值定窗口底色（同步、早于首帧），
        // 之后由 LaunchedEffect 按实时值覆盖。
        val initialMode = AppTheme.mode(this)
        // isSystemDark reads the configuration directly because isSystemInDarkTheme can only be
        // called inside composition.
        applyWindowBg(initialMode.resolve(isSystemDark()))
        setContent {
            // When lang changes, remember(lang) below throws away the old context and builds a new
            // one for the new language.
            val lang = AppLocale.current.value
            // 语言变化时重建带当前语言的 Context
            val langContext = remember(lang) {
                // The wrapper puts the app theme style back on top of the language-wrapped
                // context, so themed attributes still resolve through it.
                ContextThemeWrapper(AppLocale.wrap(this@MainActivity), R.style.Theme_BeldeVio)
            }
            // Starting from initialMode makes the first frame match the window background already
            // set in onCreate. Later emissions from graph.theme replace it.
            val mode by graph.theme.mode().collectAsState(initial = initialMode)
            val resolvedDark = mode.resolve(isSystemInDarkTheme())
            // 系统栏图标明暗与窗口背景跟随最终生效主题：
            // 亮背景用深图标、深背景用浅图标。
            LaunchedEffect(resolvedDark) {
                applyWindowBg(resolvedDark)
                // controller 为空时安全 no-op
                WindowCompat.getInsetsController(window, window.decorView)?.apply {
                    isAppearanceLightStatusBars = !resolvedDark
                    isAppearanceLightNavigationBars = !resolvedDark
                }
            }
            CompositionLocalProvider(
                LocalContext provides langContext,
                // configuration 取自带语言的 Context，使资源字符串随语言更新。
                LocalConfiguration provides langContext.resources.configuration,
                // 让 Compose Activity-Result launcher 拿到本 Activity 的注册表。
                LocalActivityResultRegistryOwner provides this@MainActivity,
            ) {
                // The same resolvedDark drives both the Compose theme and the window and bars, so
                // they cannot disagree.
                BeldeVioTheme(resolvedDark) { AppRoot(graph) }
            }
        }
    }

    /** 系统当前是否处于深色模式（uiMode 夜间位 == UI_MODE_NIGHT_YES）。onCreate 首帧用。 */
    @Suppress("DEPRECATION")
    private fun isSystemDark(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /** 同步设窗口背景色到主题底色，消除夜间首帧的系统白闪。 */
    private fun applyWindowBg(dark: Boolean) {
        // This is called both before setContent and from the effect, so each change of the
        // effective theme replaces the window drawable.
        window.setBackgroundDrawable(
            ColorDrawable(
                (if (dark) darkBg
                else lightBg).toArgb(),
            ),
        )
    }

    /**
     * This runs on every return to the foreground, including right after onCreate on first launch.
     */
    override fun onResume() {
        super.onResume()
        // 回到前台时同步常驻保活状态。
        KeepAlive.sync(this, (application as BeldeVioApp).graph)
        // 从「安装未知应用」设置页回来：权限已开就接着装
        (application as BeldeVioApp).graph.updates.resumeInstallIfGranted(LocalDate.now().toString())
    }

    // 复用已有实例时新 intent 不经 onCreate，需 setIntent 更新，
    // 并对其中的 artifact 走与 onCreate 相同的交接路径。
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val deepLink = intent.getStringExtra("rb_shortcut_artifact")
            ?.takeIf { it.isNotBlank() }
        // Unlike onCreate, the result is ignored and the activity is not finished, so the UI
        // already on screen stays whether or not the handoff succeeds.
        if (deepLink != null) ArtifactShortcut.browserHandoff(this, deepLink)
    }
}
