/*
 * Turns an accessibility-style node tree into a numbered text ledger for an assistant to read
 * aloud, and supports acting on that ledger. flattenScreen assigns the ScreenRow numbers that
 * renderScreen prints and that pickScreenTarget later matches by row number or by name. Before and
 * after node lists are compared as multisets of appearance keys from screenStableKey, so
 * screenUnchanged, diffScreen and screenDiffCounts agree on what changed. maskSensitive hides
 * password and code text before rendering, and screenPrivacyNote counts what was hidden by
 * spotting the masked marker. screenGateOf rates each node's risk, which drives the confirmation
 * wording, the after-tap note and screenNavFree.
 */
package dev.beldevio.mobile.agent

// 探屏手（读屏 / 点 / 填 / 等）的纯逻辑：压平与渲染一屏、前后比对、按名字点选、
// 门级分类，以及各种回话和账本条目。

/** 探屏的各项上限。 */
const val SCREEN_ROWS_MAX: Int = 300
/**
 * The root is depth 0. A node deeper than 12 is skipped together with its whole subtree, because
 * walk returns before it recurses.
 */
const val SCREEN_DEPTH_MAX: Int = 12
const val SCREEN_TEXT_MAX: Int = 80
const val SCREEN_ACT_MAX: Int = 10
const val SCREEN_CANDIDATE_MAX: Int = 8
/**
 * Both this limit and the stall limit below are read by screenBudgetSaid with >=, so the 20th step
 * or the 3rd unchanged read already triggers a stop.
 */
const val SCREEN_STEP_MAX: Int = 20
const val SCREEN_STALL_MAX: Int = 3
const val SCREEN_WAIT_MAX_S: Int = 20
/**
 * planScreenWait uses this when timeout is null, and only then clamps the value to
 * 1..SCREEN_WAIT_MAX_S.
 */
const val SCREEN_WAIT_DEFAULT_S: Int = 8

/** 验证码打码后替换进 text 的字样；screenPrivacyNote 靠它数挡下了几格。 */
const val SCREEN_MASKED_TEXT: String = "（一串验证码，已打码）"

/** 某个名字点不着时附在回话末尾的提醒。 */
const val SCREEN_PICK_MISS_TAIL: String = "\n【别空转】这个名字这一刻点不着。**不要再用同一个名字连着调这只手**——每叫一遍就再弹一张确认卡，用户点多少次都轮不到真正动手。先带 full=true 重读这一屏，把现状念给用户，请他换一句说法或者自己按。"

// --- 镜像 ---

/** 深度优先、先父后子把树压成带行号的行表：超过 SCREEN_DEPTH_MAX 层的不走，
 *  行数封顶 SCREEN_ROWS_MAX；另返回实际走过的格数。 */
fun flattenScreen(root: ScreenNode): Pair<List<ScreenRow>, Int> {
    // Rows are kept in pre-order: each parent comes before its children, and siblings stay in
    // child order.
    val rows = ArrayList<ScreenRow>()
    // Counts every node within the depth limit, including nodes past the row cap. For example, 350
    // reachable nodes give 300 rows and visited 350, and renderScreen reports the 50 unread.
    var visited = 0
    fun walk(node: ScreenNode, depth: Int) {
        if (depth > SCREEN_DEPTH_MAX) return
        visited++
        if (rows.size < SCREEN_ROWS_MAX) rows += ScreenRow(rows.size + 1, depth, node)
        node.children.forEach { walk(it, depth + 1) }
    }
    walk(root, 0)
    return rows to visited
}

/** 一格的名字：text，没有就 desc，再没有就 viewId 的最后一段，都没有则为空。 */
fun rowName(node: ScreenNode): String =
    node.text?.takeIf { it.isNotBlank() }
        ?: node.desc?.takeIf { it.isNotBlank() }
        ?: node.viewId?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
        ?: ""

/** 一格压成一行：`缩进 角色|名字|viewId|状态标|旗标`。旗标：P 密码 / I 能点 /
 *  E 能填 / S 能滚 / D 锁着；状态标：`on/off` 勾选态、`sel` 选中。名字超过
 *  SCREEN_TEXT_MAX 字截断，缩进最多四级。 */
fun renderRow(row: ScreenRow): String {
    val n = row.node
    var label = rowName(n)
    // A 100-character name keeps its first 80 characters plus the ellipsis, so the shown label is
    // 81 characters.
    if (label.length > SCREEN_TEXT_MAX) label = label.take(SCREEN_TEXT_MAX) + "…"
    // 旗标：按固定顺序拼接。
    val flags = ArrayList<String>(4)
    if (n.password) flags += "P" // 密码格排在最前
    if (n.clickable) flags += "I"
    if (n.editable) flags += "E"
    if (n.scrollable) flags += "S"
    // Flags build up in a fixed order. A disabled, clickable password field renders as "PID".
    if (!n.enabled) flags += "D"
    // 状态标：checked 有值才报 on/off；selected 报 sel。
    val states = mutableListOf<String>()
    // A null checked value adds nothing, so a widget that cannot be checked is never reported as
    // "off".
    n.checked?.let { states += if (it) "on" else "off" }
    if (n.selected) states += "sel"
    val stateStr = states.joinToString(" ")
    // viewId 的最后一段就是名字时不重复报。
    val shownId = n.viewId?.takeIf { it.isNotBlank() && rowName(n) != it.substringAfterLast('/') }.orEmpty()
    // Indentation stops at 16 spaces, so depths 4 and 12 look the same. A depth-1 button "发送" with
    // no viewId renders as four spaces then "Button|发送|||I".
    return "    ".repeat(row.depth.coerceAtMost(4)) +
        "${n.role}|$label|$shownId|$stateStr|${flags.joinToString("")}"
}

/** 整屏成品：一行概况（超出行数上限没念的格数如实说）+ 逐行行表；
 *  一格都念不出时换成说明。 */
fun renderScreen(rows: List<ScreenRow>, visited: Int, app: String): String {
    // visited exceeds rows.size only when the row cap cut the walk short, because every visited
    // node below the cap became a row.
    val truncated = if (visited > rows.size) {
        "（超出行数上限的 ${visited - rows.size} 格没念，需要就让我再读一次或换个说法）"
    } else {
        ""
    }
    val head = "【$app 这一屏】共 $visited 格，念出 ${rows.size} 格$truncated"
    val body = rows.joinToString("\n") { renderRow(it) }
    // Every rendered row contains "|" separators, so the body is blank only when rows is empty.
    return if (body.isBlank()) {
        "$head\n这一屏念不出任何一格（多半是纯绘制界面，比如游戏、相机预览、部分网页）。"
    } else {
        "$head\n$body"
    }
}

// --- diff ---

/** 一格的长相钥：角色 + 名字 + 状态（I/E/S/D、on/off、sel）。不含位置，
 *  只是滚动了一下的格仍算同一格。 */
fun screenStableKey(node: ScreenNode): String {
    // Neither the password flag nor any position goes into the key. Two identical buttons
    // therefore share one key and are told apart only by their count.
    val flags = listOfNotNull(
        if (node.clickable) "I" else null,
        if (node.editable) "E" else null,
        if (node.scrollable) "S" else null,
        if (!node.enabled) "D" else null,
        node.checked?.let { if (it) "on" else "off" },
        if (node.selected) "sel" else null,
    ).joinToString("")
    return "${node.role}|${rowName(node)}|$flags"
}

/** 两屏没变：长相钥连同各自的计数逐个相等（重复的格也按个数比）。 */
fun screenUnchanged(before: List<ScreenNode>, after: List<ScreenNode>): Boolean {
    // For example, two "Button|OK|I" nodes before and one after give different counts, so the
    // screen counts as changed.
    val bc = before.map(::screenStableKey).groupingBy { it }.eachCount()
    val ac = after.map(::screenStableKey).groupingBy { it }.eachCount()
    return bc == ac
}

/** 两屏的逐格差异：多出 / 少了哪几格，各最多列 12 个，其余只报个数。 */
fun diffScreen(before: List<ScreenNode>, after: List<ScreenNode>): String {
    // added and removed hold distinct keys in "role|name|flags" form, not individual nodes.
    val (added, removed) = screenDiffKeys(before, after)
    if (added.isEmpty() && removed.isEmpty()) return "这一屏跟上一次一模一样（一个格都没变）。"
    val parts = mutableListOf<String>()
    if (added.isNotEmpty()) parts += "多出这几格：${added.take(12).joinToString("、")}"
    if (removed.isNotEmpty()) parts += "少了这几格：${removed.take(12).joinToString("、")}"
    val body = parts.joinToString("\n")
    return "【变化】$body" + run {
        // For example, 15 added keys and 3 removed keys list 12 and 3, then report 3 more as
        // omitted.
        val omitted = (added.size - 12).coerceAtLeast(0) + (removed.size - 12).coerceAtLeast(0)
        if (omitted > 0) "\n（另有 $omitted 格变化没列出来）" else ""
    }
}

/** 多出 / 少了的格数。 */
fun screenDiffCounts(before: List<ScreenNode>, after: List<ScreenNode>): Pair<Int, Int> {
    val (added, removed) = screenDiffKeys(before, after)
    return added.size to removed.size
}

/** `diffScreen` 与 `screenDiffCounts` 共用的多重集比对：after 里计数更多的钥
 *  算多出，before 里计数更多的钥算少了。 */
private fun screenDiffKeys(before: List<ScreenNode>, after: List<ScreenNode>): Pair<List<String>, List<String>> {
    val bc = before.map(::screenStableKey).groupingBy { it }.eachCount()
    val ac = after.map(::screenStableKey).groupingBy { it }.eachCount()
    // A key whose count rises from 1 to 3 appears once here. screenDiffCounts therefore reports
    // changed keys, not changed nodes.
    val added = ac.filter { (k, c) -> c > (bc[k] ?: 0) }.keys.toList()
    val removed = bc.filter { (k, c) -> (ac[k] ?: 0) < c }.keys.toList()
    return added to removed
}

// --- 留痕回话 ---

/** 账本里的 App 名截到 16 个字。 */
private fun ledgerApp(app: String): String = app.take(16)

/** 读屏的一行账：只记计数。 */
fun screenReadLedger(app: String, visited: Int, told: Int, tappable: Int, typable: Int): String =
    "读了「${ledgerApp(app)}」那一屏：共 $visited 格，念出 $told 格（$tappable 格能点、$typable 格能填）"

/** 只报变化的再读一眼的一行账。 */
fun screenReadDiffLedger(app: String): String =
    "又看了一眼「${ledgerApp(app)}」那一屏：只说了变化，没重念整份"

/** 点一下之后的一行账：多出 / 少了的格数。 */
fun screenTapLedger(app: String, added: Int, gone: Int): String =
    "在「${ledgerApp(app)}」那一屏点了一下：多出 $added 格、少了 $gone 格"

/** 填字的一行账：只记字数，不记内容。 */
fun screenTypeLedger(app: String, chars: Int): String =
    "往「${ledgerApp(app)}」那一屏的一格填了 $chars 个字，回读对上了"

/** 批量动完的一行账：做了几步 / 共几步，以及多出 / 少了的格数。 */
fun screenActLedger(app: String, done: Int, total: Int, added: Int, gone: Int): String =
    "在「${ledgerApp(app)}」那一屏批量动了 $done/$total 步：多出 $added 格、少了 $gone 格"

/** 等待的一行账：等了几秒、条件是否出现。 */
fun screenWaitLedger(app: String, seconds: Int, met: Boolean): String =
    "在「${ledgerApp(app)}」那一屏等了 $seconds 秒：条件${if (met) "出现了" else "没出现"}"

// --- 码压 ---

/** 读屏时的敏感内容处理：密码格清掉 text 和 desc；语境（nearby 加本格文字）
 *  像验证码、且本格 text 像一串码时，text 换成 SCREEN_MASKED_TEXT。 */
fun maskSensitive(node: ScreenNode, nearby: String = ""): ScreenNode {
    // All other fields are kept, so the row can still be targeted by row number. rowName then
    // falls back to the viewId's last segment.
    if (node.password) return node.copy(text = null, desc = null)
    // The node's own text and desc are part of the context, so a code label on the node itself is
    // enough, even with an empty nearby.
    val hay = nearby + " " + listOfNotNull(node.text, node.desc).joinToString(" ")
    if (!looksLikeOtpContext(hay)) return node
    val t = node.text?.trim().orEmpty()
    // With nearby "短信验证码", text "482913" is masked. "4829 13" is kept because it has whitespace,
    // and "Ab12" is kept because it is mixed case.
    return if (otpShape(t)) node.copy(text = SCREEN_MASKED_TEXT) else node
}

/** 语境里有「验证码」一类词。 */
private fun looksLikeOtpContext(text: String): Boolean {
    val t = text.lowercase()
    // These are plain substring checks on lowercased text, so any word that contains "code" also
    // counts as code context.
    return listOf("验证码", "校验码", "动态码", "短信码", "otp", "code").any(t::contains)
}

/** 一串码的形状：4–8 位、无空白，全是数字或全是大写字母。 */
private fun otpShape(t: String): Boolean {
    if (t.length !in 4..8 || t.any(Char::isWhitespace)) return false
    // The second branch demands every character be an uppercase letter, so "AB12" passes neither
    // branch and stays unmasked.
    return t.all(Char::isDigit) || t.all { it.isUpperCase() && it.isLetterOrDigit() }
}

// --- 说话 ---

/** 口头怎么称呼一格：密码格不读原文，没名字的给个占位。 */
fun rowLabelForSaying(node: ScreenNode): String =
    if (node.password) "（密码框，未读）" else rowName(node).ifBlank { "（没名字的一格）" }

// --- 点解 ---

/** 按 query 给各行打分取最高分：唯一则选中，并列则列出候选（最多 8 个），
 *  不替用户挑。 */
fun pickScreenTarget(query: String?, rows: List<ScreenRow>): ScreenPick {
    // Trimmed and lowercased here, so every later comparison in scoreRow is case-insensitive. The
    // 24-character limit below is measured after trimming.
    val q = query?.trim()?.lowercase().orEmpty()
    if (q.isEmpty()) {
        return ScreenPick.Bad("要点哪一格得给一个名字（屏幕上那两个字，或者第几行）。不能凭空猜一颗。")
    }
    // 太长的更像一整句话，不当名字用。
    if (q.length > 24) {
        return ScreenPick.Bad("「${query.orEmpty().trim().take(24)}…」这一串不像一格的名字，更像一整句话。请给屏幕上那两个字（如「发送」「确定」），或者行号。")
    }
    // Rows scoring 0 are dropped. sortedByDescending keeps the original row order among equal
    // scores, so the candidates stay in screen order.
    val scored = rows.map { it to scoreRow(q, it) }.filter { it.second > 0 }.sortedByDescending { it.second }
    if (scored.isEmpty()) {
        return ScreenPick.None("这一屏上没有名字对得上「$q」的一格。把上面那份台账念给用户，让他说清要哪一行，**不要拿一个名字相近的顶上**。")
    }
    val top = scored.first().second
    // Only the top score matters. One row at 90 and another at 70 gives One, while two rows both
    // named "发送" give Several.
    val leaders = scored.filter { it.second == top }.map { it.first }
    return if (leaders.size == 1) ScreenPick.One(leaders.first()) else ScreenPick.Several(leaders.take(8))
}

/** 一行跟 query 的合度分：行号 100 > 名字全等 90 > 名字包含 query 70 >
 *  query 包含名字 50 > viewId 包含 40 > desc 包含 30，其余 0。 */
private fun scoreRow(q: String, row: ScreenRow): Int {
    val label = rowName(row.node).lowercase()
    val viewId = row.node.viewId?.lowercase().orEmpty()
    return when {
        // Row number is tested first, so "3" or "第3行" picks row 3 even if some other row is
        // literally named "3".
        q == "第${row.number}行" || q == row.number.toString() -> 100
        // An empty label means text and desc are both blank, so such a row with no viewId can be
        // reached only by its number.
        label.isEmpty() && viewId.isEmpty() -> 0
        label == q -> 90
        label.contains(q) -> 70
        // The isNotBlank guard is needed because any string contains "", so a nameless row with a
        // viewId would otherwise score 50.
        q.contains(label) && label.isNotBlank() -> 50
        viewId.contains(q) -> 40
        // desc only counts here when text supplies the name, because a blank text makes desc the
        // label itself.
        row.node.desc?.lowercase()?.contains(q) == true -> 30
        else -> 0
    }
}

/** 多个候选时念给用户的列表。 */
fun screenCandidatesText(rows: List<ScreenRow>): String =
    "这一屏上有好几个名字像的，我不能替用户挑（挑错的那一种会把话发到另一个人那里）。请把这几行原样念给他，问他要点第几行：\n" +
        rows.joinToString("\n") { "第 ${it.number} 行：${it.node.role}｜${rowLabelForSaying(it.node)}" }

/** 这一屏挡下的密码框 / 验证码格数的说明；一格都没挡则为空。 */
fun screenPrivacyNote(nodes: List<ScreenNode>): String {
    // This count works only on nodes that already went through maskSensitive, since it looks for
    // the marker text. Password fields are counted by their flag.
    val otps = nodes.count { it.text == SCREEN_MASKED_TEXT }
    val passwords = nodes.count { it.password }
    val total = otps + passwords
    if (total == 0) return ""
    return "\n这一屏另挡下 $total 格不给正文（密码框 $passwords 格、验证码 $otps 格）：" +
        "位置还在、能点名，但那几个字一个字都没进请求。"
}

// --- 门 ---

/** 一格的门级：已知聊天 App 里的发送 → SEND_OK；花钱、删除、外发等 → DANGER；
 *  返回 / 关闭 / 取消 / 翻页、或能滚动 → NAV；其余 PLAIN。 */
fun screenGateOf(node: ScreenNode, packageId: String?): ScreenGate {
    val label = listOfNotNull(node.text, node.desc).joinToString(" ").lowercase()
    // Only text and desc are searched, never viewId. The SEND_OK check runs before the danger list
    // because sendWord also marks danger; a null or unlisted packageId always falls through.
    val sendWord = label.contains("发送") || label.contains("send")
    // 已知聊天 App 里的发送（群发除外）。
    if (packageId in CHAT_PACKAGES && sendWord && "群发" !in label) return ScreenGate.SEND_OK
    // 做完多半撤不回来的动作；聊天 App 之外的发送也算在内。
    val danger = label.contains("付款") || label.contains("支付") || label.contains("转账") ||
        label.contains("删除") || label.contains("清空") || label.contains("退订") ||
        label.contains("授权") || label.contains("登录") || label.contains("发布") ||
        label.contains("分享") || label.contains("提交") ||
        label.contains("群发") ||
        label.contains("pay") || label.contains("delete") || label.contains("transfer") ||
        sendWord
    // Danger is tested before navigation, so "取消授权" returns DANGER rather than NAV.
    if (danger) return ScreenGate.DANGER
    // A scrollable node with no keyword is NAV here. "确定" and "更多" also count as NAV here, but
    // screenNavFree does not accept them.
    val nav = label.contains("返回") || label.contains("关闭") || label.contains("取消") ||
        label.contains("更多") || label.contains("下一个") || label.contains("上一个") ||
        label.contains("确定") ||
        label.contains("back") || label.contains("close") || label.contains("cancel") ||
        node.scrollable
    return if (nav) ScreenGate.NAV else ScreenGate.PLAIN
}

/** 已知聊天 App 的包名。 */
private val CHAT_PACKAGES = setOf(
    "com.tencent.mm",      // 微信
    "com.tencent.mobileqq", // QQ
    "com.tencent.tim",
    "com.alibaba.android.rimet", // 钉钉
    "com.ss.android.lark", // 飞书
)

/** 可以直接点的导航格：启用、不是高危，且能滚动或名字是返回 / 关闭 / 取消。 */
fun screenNavFree(node: ScreenNode): Boolean {
    if (!node.enabled) return false
    // screenGateOf is called with a null package below, so a send button is always DANGER there
    // and never free.
    val label = listOfNotNull(node.text, node.desc).joinToString(" ").lowercase()
    // 名字里有高危词就不算导航格。
    if (label.isNotBlank() && screenGateOf(node, null) == ScreenGate.DANGER) return false
    // An enabled, non-dangerous scrollable node is free even with no name.
    if (node.scrollable) return true
    if (label.isBlank()) return false
    return label.contains("返回") || label.contains("关闭") || label.contains("取消") ||
        label.contains("back") || label.contains("close") || label.contains("cancel")
}

/** 检查一批步骤：至少一步、最多 SCREEN_ACT_MAX 步，每步动作是 tap / type / scroll
 *  之一，tap 要带 target，type 要带 text。 */
fun planScreenAct(steps: List<ScreenActStep>): ActPlan {
    if (steps.isEmpty()) {
        return ActPlan.Bad("批量里一步都没有。steps 要给至少一步（tap / type / scroll）；只动一格就用 screen_tap / screen_type。")
    }
    if (steps.size > SCREEN_ACT_MAX) {
        return ActPlan.Bad("一次批量最多 10 步，这次给了 ${steps.size} 步。拆成几批，每批让用户点一次头——一次点头换十几步，点头那一句话就盖不住后面那些动作了。")
    }
    // Each return inside this inline lambda leaves planScreenAct with the first bad step. Action
    // names are matched exactly, so "Tap" is rejected.
    steps.forEachIndexed { i, step ->
        val label = "第 ${i + 1} 步"
        when (step.action) {
            "tap" -> if (step.target.isNullOrBlank()) {
                return ActPlan.Bad("$label 是 tap 但没给 target。点哪一格要给屏幕上那两个字或行号。")
            }
            "type" -> if (step.text.isNullOrBlank()) {
                return ActPlan.Bad("$label 是 type 但没给 text。填字要把那段原话给全。")
            }
            "scroll" -> Unit
            else -> return ActPlan.Bad("$label 的动作「${step.action}」不认识：只有 tap（点）、type（填字）、scroll（滚动）三种。")
        }
    }
    return ActPlan.Ok(steps)
}

/** 检查等待目标：不能为空、不能太长；超时缺省 SCREEN_WAIT_DEFAULT_S 秒，
 *  夹在 1..SCREEN_WAIT_MAX_S 秒之间。 */
fun planScreenWait(rawTarget: String?, gone: Boolean, timeout: Int?): WaitPlan {
    val target = rawTarget?.trim().orEmpty()
    if (target.isEmpty()) {
        return WaitPlan.Bad("没说要等哪一格（target）。给屏幕上那两个字，比如「发送」「加载中」。")
    }
    if (target.length > 24) {
        return WaitPlan.Bad("「${target.take(24)}…」这一串不像一格的名字，更像一整句话。给屏幕上那两个字。")
    }
    // For example, null becomes 8, 0 becomes 1, and 60 becomes 20.
    val seconds = (timeout ?: SCREEN_WAIT_DEFAULT_S).coerceIn(1, SCREEN_WAIT_MAX_S)
    return WaitPlan.Ok(target, gone, seconds)
}

/** 请用户点头时说明这一下要做什么。 */
fun screenAskDetail(node: ScreenNode, packageId: String?, doing: String): String {
    val label = rowLabelForSaying(node)
    // The same send button reads as SEND_OK inside a listed chat package and as DANGER in any
    // other app.
    val what = when (screenGateOf(node, packageId)) {
        ScreenGate.SEND_OK -> "这是往聊天里发消息那一下，你点允许我就真的发出去了，撤不回来。"
        ScreenGate.DANGER -> "这一下看着是要往外发东西、花钱或删东西（「$label」），做完多半撤不回来。"
        ScreenGate.NAV -> "这一下只是在界面里走动（「$label」），不会改到什么东西。"
        ScreenGate.PLAIN -> "我要点屏幕上那一格「$label」。"
    }
    return "$doing：$what"
}

/** 点完后的提醒，按门级给不同的后续建议。 */
fun screenTapDoneNote(node: ScreenNode, packageId: String?): String {
    val label = rowLabelForSaying(node)
    // PLAIN adds nothing after the "点的是" sentence.
    val shape = when (screenGateOf(node, packageId)) {
        ScreenGate.SEND_OK, ScreenGate.DANGER ->
            "那一格这一类做完多半撤不回来：对不上就停下来告诉用户，**不要再点第二下**（第二下多半只是把同一件事再做一遍）。"
        ScreenGate.NAV -> "那一格只是在界面里走动，不对的话返回就行。"
        ScreenGate.PLAIN -> ""
    }
    return "点的是「$label」。" + shape
}

/** 填字后的回读比对：去掉首尾空白后不一致就说明差在哪，一致返回 null。 */
fun verifyTyped(want: String, got: String?): String? {
    val expected = want.trim()
    // A null reading counts as empty, and both sides are trimmed, so want " hi " with got "hi"
    // returns null.
    val read = got?.trim().orEmpty()
    return if (read != expected) {
        "要填的是「$expected」，那一格里现在读回来的是" + (if (read.isEmpty()) "空的" else "「$read」")
    } else {
        null
    }
}

/** 探屏预算：连续 SCREEN_STALL_MAX 次读回没变，或步数到 SCREEN_STEP_MAX 时的
 *  停手话；都没到返回 null。 */
fun screenBudgetSaid(steps: Int, stalled: Int): String? = when {
    // The stall check runs first, so with stalled 3 and steps 25 the stall message wins.
    stalled >= SCREEN_STALL_MAX ->
        "连续 $stalled 次读回来的台账一个字都没变——我在绕圈，看不清这一屏下一步该动哪一格。照实告诉用户我卡住了，请他说一句或者直接自己按，**不要再重复调这一只手**。"
    steps >= SCREEN_STEP_MAX ->
        "这一次任务已经点了 $steps 步，到上限了。停下来把目前做到哪一步说清楚，剩下的请用户自己按——继续点数下去多半是在绕圈，而不是在办事。"
    else -> null
}

// --- 读屏状态 ---

/** 读屏状态的一行说明。 */
fun screenEyeLine(eye: ScreenEye): String = when (eye) {
    ScreenEye.OFF -> "读屏：没开（要操作别的 App，得先在系统里把本 App 的无障碍开关拨上）"
    ScreenEye.NOT_BOUND -> "读屏：开关是开的，但系统这会儿没把它连上（重进一次本 App 就好）"
    ScreenEye.READY -> "读屏：已开（能看见当前屏幕上有哪些能点、能填的格子）"
}

/** 读屏用不了时说明原因；已就绪则为空。 */
fun screenEyeStopSaid(eye: ScreenEye): String = when (eye) {
    ScreenEye.OFF -> "这一只手要的是系统里「无障碍」那一颗开关，不是会弹框的运行时权限，所以我不能自己拿。"
    ScreenEye.NOT_BOUND -> "开关明明是开着的，但系统此刻没把那颗服务绑到我们进程上（这台机器的 ROM 干这一件事是常事）。"
    ScreenEye.READY -> ""
}

// --- 跳回 ---

/** 发起确认时在别的 App 上、而现在前台是本 App，就该切回那个 App。 */
fun shouldReturnToAskScene(currentPkg: String?, selfPkg: String, askPkg: String?): Boolean =
    !askPkg.isNullOrBlank() && askPkg != selfPkg && currentPkg == selfPkg

/** 切回原 App 后附在回话前的说明。 */
fun screenBackNote(app: String): String =
    "（点头那几秒屏幕被确认卡带回了本 App，我先切回了「$app」再动手）\n"
