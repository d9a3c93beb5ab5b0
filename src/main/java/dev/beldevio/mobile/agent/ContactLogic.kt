/*
 * Matches a spoken name against the phone's contacts, settles on one number, and checks a new
 * contact before it is saved. findPerson keeps exact name matches (by nameRank over normName) and
 * falls back to partial ones. For a single person, pickPhone chooses a number by tail digits or
 * label, and dialable passes it to planPhone. Every ambiguous outcome returns the candidates with
 * a Chinese message telling the model to ask the user. Person lists show only the label and the
 * last four digits; phoneLines shows full numbers.
 */
package dev.beldevio.mobile.agent

// ──────────────────────────────────────────────────────────────────────────
//  找人的判断：名字怎么比、同名的几个人怎么办、几个号码取哪个——全是写死的规矩。
//  只有名字对上且只有一个人、号码只有一个或能唯一定下来时才给出结果，其它一律交回去问用户。
// ──────────────────────────────────────────────────────────────────────────

/** 名字比较前先洗一遍：去首尾空白、转小写，再去掉空白和 · ・ . - _ 这几个字符。 */
internal fun normName(raw: String): String =
    raw.trim().lowercase()
        .filterNot { it.isWhitespace() || it == '·' || it == '\u30FB' || it == '.' || it == '-' || it == '_' }

/**
 * 把一句话里的名字拆成几段：间隔号当空白，按空白切开，每段洗过，
 * 去掉空段、去重，最多留 4 段。
 */
internal fun nameQueryParts(raw: String?): List<String> {
    // A null or blank input gives an empty list; for example "王·小明  Wang" becomes ["王", "小明",
    // "wang"].
    val t = raw?.trim().orEmpty()
    if (t.isEmpty()) return emptyList()
    return t.replace('·', ' ').replace('\u30FB', ' ')
        .split(Regex("\\s+"))
        .map { normName(it) }
        .filter { it.isNotEmpty() }
        .distinct()
        .take(4)
}

/**
 * 一个名字跟用户嘴里那个名字比，是哪一类。
 *  Exact   洗过之后完全相同。
 *  Partial 你说的是名字里一段、或者名字是你说的一段。
 *  空，就是对不上（任一边洗完是空的也算对不上）。
 */
internal fun nameRank(actual: String, said: String): NameRank? {
    val a = normName(actual); val s = normName(said)
    // Without this guard an empty side would count as contained in every name and turn into a
    // Partial match.
    if (a.isEmpty() || s.isEmpty()) return null
    return when {
        a == s -> NameRank.Exact
        // Containment is checked both ways, so actual "张三丰" with said "张三" is Partial, and so is
        // actual "张三" with said "张三丰".
        a.contains(s) || s.contains(a) -> NameRank.Partial
        else -> null
    }
}

/**
 * 在通讯录里找这个人——最多只认一个人。先找名字完全对上的，没有再找部分对上的。
 * 一个都对不上是 None；只有部分对上的是 Approx；完全对上好几个是 PickPerson；
 * 只有一个人时再看号码：能定下一个就检查能不能拨（Ok / Unusable），定不下来是 PickPhone。
 */
fun findPerson(people: List<Person>, said: String, phoneAsk: String?): PersonMatch {
    val exact = people.filter { nameRank(it.name, said) == NameRank.Exact }
    // Partial matches are only looked at when no exact match exists, so one exact hit hides any
    // number of partial ones.
    val hit = exact.ifEmpty { people.filter { nameRank(it.name, said) == NameRank.Partial } }
    if (hit.isEmpty()) {
        return PersonMatch.None(
            "通讯录里没有「$said」这个人（在这一本里一个名字都对不上）。要么名字记岔了、要么这个人根本没存进手机通讯录——" +
                "让用户报号码，或者从短信、名片、网页里读出来，别拿记忆里的号凑一个去拨。",
        )
    }
    // Here hit holds only partial matches, so even a single partial match returns Approx and never
    // Ok.
    if (exact.isEmpty()) {
        return PersonMatch.Approx(
            hit,
            "「$said」在通讯录里没有名字一样的，只有几个像的：\n${peopleLines(hit)}\n" +
                "这不是找到了，是猜哪个像。把这一句念给用户问他找的是哪一位，确认了再往下走；他要是说都不是，就当他没存这条号码。",
        )
    }
    if (exact.size > 1) {
        return PersonMatch.PickPerson(
            exact,
            "通讯录里叫「$said」的有 ${exact.size} 个人（大概是在不同账号里各存了一份）：\n${peopleLines(exact)}\n" +
                "不许自己挑第一个——号码长在谁身上我们无从判断。让用户说清楚是哪一位（看号码尾号或存号的那个账号）。",
        )
    }

    // Exactly one exact match remains, so the phone choice depends only on this person.
    val person = exact.first()
    return when (val pick = pickPhone(person, phoneAsk)) {
        is PhonePick.Many -> PersonMatch.PickPhone(
            person,
            "「${person.name}」存了 ${person.phones.size} 个号：\n${phoneLines(person.phones)}\n${pick.why}" +
                "用户没说清哪一个就别拨：把这几个念给他挑（或者说个尾号）。「手机那个」这种话我们没法替他认定。",
        )

        is PhonePick.None -> PersonMatch.PickPhone(
            person,
            "通讯录里有「${person.name}」这个人，但他身上一条号码都没存。没什么可拨的，让用户报号码，别从别的地方凑一个。",
        )

        is PhonePick.One -> when (val d = dialable(pick.phone)) {
            is PhoneParse.Ok -> PersonMatch.Ok(
                person,
                pick.phone,
                "「${person.name}」的${pick.phone.label} ${d.value}（尾号 ${tailOf(pick.phone.number)}）。" +
                    "把这串号交给 dial_number，它只会填进拨号盘，不会替你拨出去。",
            )

            is PhoneParse.Bad -> PersonMatch.Unusable(
                person,
                pick.phone,
                "「${person.name}」的${pick.phone.label}存的是「${pick.phone.number}」，这一串递不进拨号盘：${d.hint}" +
                    " 把通讯录里存的这一串念给用户，让他自己处理；不要自己删改几位拿去凑一个能拨的号。",
            )
        }
    }
}

/**
 * 这个人好几个号里，该拨哪个。没有号是 None；只有三种情况能定下一个：就一个号、
 * 说了个有唯一对应的尾号、说了个有且只有一个对应的标签。别的一律 Many。
 */
internal fun pickPhone(person: Person, ask: String?): PhonePick {
    val phones = person.phones
    if (phones.isEmpty()) return PhonePick.None
    // A single stored number is returned whatever ask says, even if ask names a different tail.
    if (phones.size == 1) return PhonePick.One(phones.first())
    val query = ask?.trim().orEmpty()
    // The empty reason means findPerson appends nothing before its own instruction.
    if (query.isEmpty()) return PhonePick.Many("")

    // 先看有没有报尾号（取最长的一串数字），有尾号就只按尾号判断，不再看标签。
    val tail = Regex("\\d{2,}").findAll(query).maxByOrNull { it.value.length }?.value
    if (tail != null) {
        // Numbers are reduced to digits first, so a tail of "5678" matches a stored
        // "138-1234-5678".
        val hit = phones.filter { digitsOf(it.number).endsWith(tail) }
        return if (hit.size == 1) PhonePick.One(hit.first())
        else PhonePick.Many(
            if (hit.isEmpty()) "你说的尾号 $tail 在这几个号里没找到。" else "你说的尾号 $tail 能对上不止一个。",
        )
    }

    // Groups are tried in list order, and the first group whose word appears in the query wins.
    // The query is not lowercased, so "Mobile" does not hit "mobile".
    val label = LABEL_WORDS.firstNotNullOfOrNull { (canon, words) ->
        canon.takeIf { words.any(query::contains) }
    }
    if (label != null) {
        // This compares against the canonical label exactly, so a stored label must equal the
        // group's first word.
        val hit = phones.filter { it.label == label }
        return if (hit.size == 1) PhonePick.One(hit.first())
        else PhonePick.Many(
            if (hit.isEmpty()) "这几个号里没有标签叫「$label」的。" else "叫「$label」的号不止一个。",
        )
    }

    return PhonePick.Many("你说的「$query」我们听不出是哪个号。")
}

// 标签只认这几个词；每组的第一个是通讯录里的标签名，后面是用户可能说的叫法。
private val LABEL_WORDS: List<Pair<String, List<String>>> = listOf(
    "手机" to listOf("手机", "移动", "手提", "cell", "mobile"),
    "住宅" to listOf("住宅", "家里", "家庭", "home"),
    "工作" to listOf("工作", "公司", "单位", "办公", "office", "work"),
    "主号" to listOf("主号", "默认", "main", "primary"),
    "其他" to listOf("其他", "其它", "other"),
)

private fun digitsOf(number: String): String = number.filter { it.isDigit() }

/** 号码只取数字部分的后四位。 */
internal fun tailOf(number: String): String {
    val d = digitsOf(number)
    // "+86 138 0013 8000" gives digits "8613800138000" and tail "8000"; a number with four or
    // fewer digits is returned in full.
    return if (d.length > 4) d.takeLast(4) else d
}

// ──────────────────────────────────────────────────────────────────────────
//  tool 回给模型的话。
// ──────────────────────────────────────────────────────────────────────────

/** 一个人一行：名字加上每个号码的标签和尾号，不给号码全文。 */
internal fun personLine(person: Person): String {
    val phones = person.phones.joinToString("、") { "${it.label} ${tailOf(it.number)}" }
    val nm = person.name.ifBlank { "没名字" }
    // A person with no phones yields an empty join, which ifBlank turns into the placeholder.
    val ph = phones.ifBlank { "（没存号码）" }
    return "「$nm」$ph"
}

// 名单最多列 max 个人，其余只报个数。
internal fun peopleLines(people: List<Person>, max: Int = 10): String {
    val shown = people.take(max).joinToString("\n") { "- ${personLine(it)}" }
    // With 13 people and max 10, ten lines are shown plus a note that 3 more were left out.
    return shown + if (people.size > max) "\n（另有 ${people.size - max} 个没列出来）" else ""
}

/**
 * Lines are numbered from 1 and show the full number, so the user can pick one by position.
 */
internal fun phoneLines(phones: List<Phone>): String =
    phones.mapIndexed { i, ph -> "${i + 1}. ${ph.label} ${ph.number}" }.joinToString("\n")

// ──────────────────────────────────────────────────────────────────────────
//  存联系人（add_contact）。
//  名字最多 24 个字、不能带数字；号码交给 planPhone，跟拨号用同一套判断。
// ──────────────────────────────────────────────────────────────────────────

/** 名字最多几个字。 */
private const val SAVE_NAME_MAX = 24

internal fun planContactSave(rawName: String?, rawNumber: String?): ContactAddPlan {
    // Runs of whitespace collapse to one space before the length check, so padded input is not
    // counted against the limit.
    val name = rawName?.trim()?.replace(Regex("\\s+"), " ").orEmpty()
    if (name.isEmpty()) return ContactAddPlan.Bad(
        "没给名字。name 只放叫什么（一个人、一个店、一个号码本里的称呼），不要把号码与「的电话号码是」一起塞进来。",
    )
    if (name.length > SAVE_NAME_MAX) return ContactAddPlan.Bad(
        "「$name」长 ${name.length} 个字，不像一个名字（最多 $SAVE_NAME_MAX 个）。把要存的那个称呼剔出来再存。",
    )
    // Only ASCII digits are refused; other characters pass.
    if (name.any { it in '0'..'9' }) return ContactAddPlan.Bad(
        "「$name」里带着数字。名字那一格只放称呼，号码请放到 number 里。",
    )
    // Both the save path and dialable go through planPhone, and a Bad hint is wrapped as the
    // reason.
    return when (val p = planPhone(rawNumber)) {
        is PhoneParse.Bad -> ContactAddPlan.Bad("号码那一项不能用：${p.hint}")
        is PhoneParse.Ok -> ContactAddPlan.Ok(ContactSave(name, p.value))
    }
}

// ──────────────────────────────────────────────────────────────────────────
//  号码能不能填进拨号盘，交给 planPhone 判断。
// ──────────────────────────────────────────────────────────────────────────

internal fun dialable(phone: Phone): PhoneParse = planPhone(phone.number)
