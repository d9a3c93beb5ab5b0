/*
 * Captures the active window as a tree of screen nodes, remembering for each node the system
 * handle it came from. It also keeps the state of one screen-reading round: step count, run of
 * identical reads, last package and nodes read, and the app being asked about. Every mutating
 * member first calls roll, which ends the round after three minutes of inactivity. All round state
 * is read and written under this object's lock, and RbEye calls forget when its service goes away.
 */
package dev.beldevio.mobile.feature.access

import android.content.Context
import android.graphics.Rect
import android.provider.Settings
import android.view.accessibility.AccessibilityNodeInfo
import dev.beldevio.mobile.agent.ScreenBounds
import dev.beldevio.mobile.agent.ScreenEye
import dev.beldevio.mobile.agent.ScreenNode
import dev.beldevio.mobile.agent.componentSwitchOn
import dev.beldevio.mobile.agent.maskSensitive
import dev.beldevio.mobile.agent.screenBudgetSaid
import dev.beldevio.mobile.agent.screenUnchanged
import java.util.IdentityHashMap

/**
 * 读屏的状态与抓树: 判断读屏服务是否可用, 抓一次界面树,
 * 并记下本轮读屏的步数、原地打转次数和上一次读到的内容。
 */
object Screens {

    /**
     * 两次「屏幕」步之间隔多久以内算同一轮; 隔得再远就是新一轮、计数归零。
     */
    private const val BUSY_WINDOW_MS = 180_000

    private var lastBusyAt = 0L
    private var steps = 0
    private var stalled = 0
    private var lastPkg: String? = null
    private var lastNodes: List<ScreenNode> = emptyList()
    private var askPkg: String? = null
    private var askApp = ""

    /** 取这次抓到的树里某个结点对应的系统句柄。 */
    fun handleOf(capture: Capture, node: ScreenNode): AccessibilityNodeInfo? = capture.handles[node]

    /** 读屏服务的状态: 已连上、设置里已开但没绑上, 或没开。 */
    fun eye(context: Context): ScreenEye {
        // This is null when the settings lookup throws; the string lists the system's enabled
        // accessibility components, and it is checked for this app's RbEye.
        val enabled =
            runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) }
                .getOrNull()
        val granted = componentSwitchOn(
            enabled,
            context.packageName,
            RbEye::class.java.name,
        )

        // A bound instance is checked first, so READY is reported even when the settings string
        // could not be read.
        return when {
            RbEye.instance != null -> ScreenEye.READY
            granted -> ScreenEye.NOT_BOUND
            else -> ScreenEye.OFF
        }
    }

    /**
     * 抓一次当前活动窗口的树。`null` = 拿不到活动窗口的根结点;
     * 遍历失败时 [Capture.root] 为 `null`。
     */
    fun capture(service: RbEye): Capture? {
        val root = runCatching { service.rootInActiveWindow }.getOrNull() ?: return null
        val handles = IdentityHashMap<ScreenNode, AccessibilityNodeInfo>()
        val activePkg = runCatching { root.packageName?.toString() }.getOrNull()
        val app = labelOf(service, runCatching { root.packageName?.toString() }.getOrNull())
        // If walk throws anywhere, or the root is invisible with no surviving children, tree is
        // null while pkg and app are still filled in.
        val tree = runCatching { walk(root, handles, "") }.getOrNull()

        return Capture(activePkg, app, tree, handles)
    }

    /**
     * 递归把系统结点转成 [ScreenNode], 并把每个结点的句柄记进 [handles]。
     * 不可见且没有子结点的结点被丢掉; [nearby] 是祖先结点上的文字, 供遮挡敏感内容时参考。
     */
    private fun walk(
        info: AccessibilityNodeInfo,
        handles: IdentityHashMap<ScreenNode, AccessibilityNodeInfo>,
        nearby: String,
    ): ScreenNode? {
        val ownText = runCatching { info.text?.toString() }.getOrNull() ?: ""
        // Ancestor text builds up downward with a space separator; for example, a root reading Pay
        // gives its children nearby " Pay", while each node is masked using only its ancestors'
        // text.
        val nextNearby = if (ownText.isBlank()) nearby else "$nearby $ownText"
        val children = mutableListOf<ScreenNode>()

        val childCount = runCatching { info.childCount }.getOrDefault(0)
        for (i in 0 until childCount) {
            val child = runCatching { info.getChild(i) }.getOrNull()
            if (child != null) {
                walk(child, handles, nextNearby)?.let(children::add)
            }
        }

        val visible = runCatching { info.isVisibleToUser }.getOrDefault(false)
        // Children are walked before this check, so an invisible container survives whenever any
        // descendant does; only invisible leaves are dropped.
        if (!visible && children.isEmpty()) {
            return null
        }

        val rect = Rect()
        runCatching { info.getBoundsInScreen(rect) }

        val role = runCatching { info.className?.toString() }.getOrNull()
            ?.substringAfterLast('.')?.ifBlank { null } ?: "Node"
        val text = runCatching { info.text?.toString() }.getOrNull()
        val desc = runCatching { info.contentDescription?.toString() }.getOrNull()
        val id = runCatching { info.viewIdResourceName }.getOrNull()
        val clickable = runCatching { info.isClickable }.getOrDefault(false)
        val scrollable = runCatching { info.isScrollable }.getOrDefault(false)
        val editable = runCatching { info.isEditable }.getOrDefault(false)
        val password = runCatching { info.isPassword }.getOrDefault(false)
        val enabled = runCatching { info.isEnabled }.getOrDefault(true)
        val checked = if (runCatching { info.isCheckable }.getOrDefault(false)) {
            runCatching { info.isChecked }.getOrDefault(false)
        } else {
            null
        }
        val selected = runCatching { info.isSelected }.getOrDefault(false)
        val bounds = if (!rect.isEmpty) ScreenBounds(rect.left, rect.top, rect.right, rect.bottom) else null

        val out = maskSensitive(ScreenNode(
            role,
            text,
            desc,
            id,
            clickable,
            scrollable,
            editable,
            password,
            enabled,
            checked,
            selected,
            bounds,
            children,
        ), nearby)
        // The key is the object returned by maskSensitive, the same one added to the parent's
        // children, so identity lookups in handleOf only match nodes from this capture.
        handles[out] = info

        return out
    }

    private fun labelOf(context: Context, pkg: String?): String {
        if (pkg == null || pkg.isBlank()) {
            // This fixed fallback label is used when the window reports no package; a failed or
            // blank label lookup falls back to the package name itself.
            return "这台手机"
        } else {
            val pm = context.packageManager
            return runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }
                .getOrNull()
                ?.takeUnless { it.isBlank() }
                ?: pkg
        }
    }

    /** 上一次读过东西, 且读的是同一个 app。 */
    @Synchronized
    fun sameScreenAsLast(pkg: String?): Boolean = lastNodes.isNotEmpty() && lastPkg == pkg

    /** 上一次读到的结点。 */
    @Synchronized
    fun lastRead(): List<ScreenNode> = lastNodes

    @Synchronized
    fun rememberRead(pkg: String?, nodes: List<ScreenNode>, countStall: Boolean = true) {
        // Rolling first means a read after a long pause starts a fresh round, so the stall check
        // below sees empty lastNodes and resets to zero.
        roll(System.currentTimeMillis())

        // 连着读到同一屏就累加打转次数, 否则归零。
        if (countStall) {
            // For example, starting from stalled 1, two unchanged reads give 2 then 3, and any
            // changed screen resets it to 0. With countStall false the count is kept, but the last
            // read is still replaced.
            stalled = if (lastNodes.isNotEmpty() && screenUnchanged(lastNodes, nodes)) stalled + 1 else 0
        }
        lastPkg = pkg
        lastNodes = nodes
    }

    /** 记一次操作步: 步数加一, 打转次数归零。 */
    @Synchronized
    fun noteStep() {
        roll(System.currentTimeMillis())
        steps++
        stalled = 0
    }

    /** 记下这一轮所看的 app; 包名为空或空白时不记包名。 */
    @Synchronized
    fun noteAskScene(pkg: String?, app: String) {
        roll(System.currentTimeMillis())
        askPkg = pkg?.takeIf { it.isNotBlank() }
        askApp = app
    }

    /** 这一轮记下的包名和 app 名; 没记包名时为 null。 */
    @Synchronized
    fun askScene(): Pair<String, String>? = askPkg?.let { it to askApp }

    /** 按本轮步数和打转次数给出的预算说明。 */
    @Synchronized
    fun budgetSaid(): String? = screenBudgetSaid(steps, stalled)

    @Synchronized
    fun forget() {
        // This clears everything roll clears and also zeroes lastBusyAt, so the next call starts a
        // new round whatever the clock reads.
        lastPkg = null
        lastNodes = emptyList()
        stalled = 0
        steps = 0
        lastBusyAt = 0L
        askPkg = null
        askApp = ""
    }

    private fun roll(now: Long) {
        // Example: last activity at 100,000 ms and now at 290,000 ms gives a gap of 190,000, past
        // the window, so the round resets; a gap of exactly 180,000 continues the round. This is
        // called only from synchronized members and relies on their lock.
        if (now - lastBusyAt > BUSY_WINDOW_MS) {
            steps = 0
            stalled = 0
            lastPkg = null
            lastNodes = emptyList()
            askPkg = null
            askApp = ""
        }

        lastBusyAt = now
    }

    /** 一次「读屏」出来的结果, 树和句柄绑定在这一份身上。 */
    class Capture(val pkg: String?, val app: String, val root: ScreenNode?, val handles: IdentityHashMap<ScreenNode, AccessibilityNodeInfo>)
}
