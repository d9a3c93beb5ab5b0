/*
 * Looks up phone numbers by name in the device's contacts and turns the outcome into a tool result
 * for the agent. run checks for a name, gets read-contacts permission through the broker, then
 * calls queryPeople, which builds a LIKE query from the name parts, reads at most MAX_ROWS phone
 * rows and groups them by contact id. findPerson then decides whether a single number can be
 * returned or candidates must go back to the user. hasAnyPhoneContact runs only when nothing
 * matched, to tell an empty phone book apart from a miss.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.provider.ContactsContract
import dev.beldevio.mobile.agent.ContactSummary
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.Person
import dev.beldevio.mobile.agent.PersonMatch
import dev.beldevio.mobile.agent.Phone
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.findPerson
import dev.beldevio.mobile.agent.nameQueryParts
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import kotlinx.serialization.json.JsonObject

/**
 * 按姓名在手机通讯录里查号码（只读）。
 *
 * 同名有几个人、一个人有好几个号、名字只是有点像时不替用户挑，把候选交回去让 agent 原样问用户。
 * 第一次用会先请用户授权读取通讯录；读取中的任何异常都兜成 [ToolResult.Rejected] 或 [ToolResult.Failed]。
 */
class ContactFind(private val context: Context, private val broker: PermissionBroker) : LocalTool {
    override val name = "contact_find"
    override val title = "查通讯录里的号码"
    override val description =
        "按姓名在**手机通讯录**里查号码。用户说「给张三打个电话」「李四的号码是多少」时用；只读，不会" +
        "改也不会删他的联系人。查到唯一一个人且只有一个号会回一串能直接拨的号码，交给 dial_number" +
        "（那只只负责填进拨号盘，拨不拨由用户按）。**同名有几个人、一个人有好几个号、名字只是有点像**" +
        "——这三种情况它一律不替你挑，会把候选念回来，你必须原样问用户，绝不许自己拿第一个。只能查存在" +
        "这台手机通讯录里的人：微信好友、短信里出现过的人不在里面。第一次用会请用户授权读取通讯录。"
    override val policy = ToolPolicy.DIRECT

    override fun params(): JsonObject = props(
        "name" to stringProp("找谁：只写名字，别把「的号码」「打电话」一起塞进来"),
        "phoneAsk" to stringProp(
            "用户补的那一句是哪个号：「手机那个」「工作」「尾号 8000」。没说就省略",
        ),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        // A missing name fails before any permission check, so a bad call never prompts the user.
        val name = args.str("name") ?: return ToolResult.Failed(
            "没给 name。要找谁得有一个名字（或者号码本里存的那串称呼）；用户只说「打个电话」没说是谁，" +
                "就先问他打给谁，别拿一个空名字去查整本通讯录。",
        )
        val q = "要读你的通讯录查「${name}」的号码（只读，不会改动任何东西）"
        // A non-null result from ensureReadContacts is returned unchanged, so the query only runs
        // when that check gives null.
        ensureReadContacts(context, broker, q)?.let { return it }

        val s = try {
            queryPeople(name)
        } catch (e: SecurityException) {
            return ToolResult.Rejected("系统还是不让读通讯录（授权没落下来）。按查不到说，别说成通讯录里没这个人。")
        } catch (e: Throwable) {
            return ToolResult.Failed("读通讯录时出错：${e.javaClass.simpleName}。")
        }

        // 整本通讯录一个带号码的人都没有时，不按「查不到」回，而是回一段让用户能自救的说明。
        if (s.people.isEmpty() && !hasAnyPhoneContact()) {
            return ToolResult.Done(
                "这台手机的通讯录里还没存任何带号码的人——多半是还没登录并同步过任何账号（Google、" +
                    "手机厂商账号、Exchange 都算）。这不是查不到，是没得可查：让用户先在系统通讯录里存人，" +
                    "或者直接让他报号码。",
            )
        }

        // Every outcome gets this note, telling the agent that people beyond the first MAX_ROWS
        // phone rows were never seen.
        val hint = if (s.truncated) "（通讯录比一次能看的还大，只看了前 $MAX_ROWS 行号码）" else ""
        // Only Ok becomes Done. Every other match kind is Failed, so the agent has to ask the user
        // instead of acting.
        return when (val m = findPerson(s.people, name, args.str("phoneAsk"))) {
            is PersonMatch.Ok -> ToolResult.Done(m.said + hint)
            // 同名 / 一人多号 / 近似：不替人挑，原样回候选交 agent 问用户。
            is PersonMatch.PickPhone -> ToolResult.Failed(m.hint + hint)
            is PersonMatch.PickPerson -> ToolResult.Failed(m.hint + hint)
            is PersonMatch.Approx -> ToolResult.Failed(m.hint + hint)
            is PersonMatch.Unusable -> ToolResult.Failed(m.hint + hint)
            is PersonMatch.None -> ToolResult.Failed(m.hint + hint)
        }
    }

    /** 按名字分词查通讯录里的号码行，按人聚拢成 [Person]。 */
    private fun queryPeople(said: String): ContactSummary {
        // 名字分词后各段 AND 中缀匹配，判同名交给 findPerson。
        val parts = nameQueryParts(said)
        // Each name part becomes its own LIKE clause, joined with AND. For example, parts a and b
        // give two clauses with args %a% and %b%, so a row must contain both.
        val where = parts.joinToString(" AND ") {
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} LIKE ?"
        }
        val nameArgs = parts.map { "%$it%" }.toTypedArray()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.CommonDataKinds.Phone.LABEL,
        )
        val order = "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC"
        // linkedMapOf keeps contacts in the order of their first row, which the query sorts by
        // display name, so people come out in name order.
        val phones = linkedMapOf<Long, MutableList<Phone>>()
        // putIfAbsent keeps the first display name read for each contact id.
        val names = HashMap<Long, String>()
        @Suppress("DEPRECATION")
        val uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        var truncated = false
        // With no name parts, both where and args become null and every phone row is read, up to
        // MAX_ROWS. A null cursor leaves both maps empty and truncated false.
        context.contentResolver.query(
            uri, projection, where.ifEmpty { null }, nameArgs.ifEmpty { null }, order,
        )?.use { c ->
            @Suppress("DEPRECATION")
            val iId = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            @Suppress("DEPRECATION")
            val iName = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            @Suppress("DEPRECATION")
            val iNum = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            @Suppress("DEPRECATION")
            val iType = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)
            @Suppress("DEPRECATION")
            val iLabel = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)
            // Without the id or number column nothing can be grouped. This returns from
            // queryPeople, and use still closes the cursor.
            if (iId < 0 || iNum < 0) return ContactSummary(emptyList(), false)
            var rows = 0
            // rows counts every row read, including rows with blank numbers that are skipped
            // below, so the cap limits cursor work rather than kept numbers.
            while (c.moveToNext() && rows < MAX_ROWS) {
                rows++
                val id = c.getLong(iId)
                if (iName >= 0) names.putIfAbsent(id, c.getString(iName).orEmpty())
                val raw = c.getString(iNum)?.trim().orEmpty()
                if (raw.isEmpty()) continue
                val label = if (iType >= 0) {
                    labelOf(c.getInt(iType), if (iLabel >= 0) c.getString(iLabel) else null)
                } else "其他"
                phones.getOrPut(id) { mutableListOf() }.add(Phone(label, raw))
            }
            truncated = rows >= MAX_ROWS
        }
        // 按人聚拢号码。
        val people = phones.map { (id, list) ->
            Person(id, names[id].orEmpty(), list)
        }
        return ContactSummary(people, truncated)
    }

    /** 整本通讯录有没有一个带号码的人——空时决定换一个自救说法（见 [run]）。读不到一律算没有。 */
    private fun hasAnyPhoneContact(): Boolean = runCatching {
        context.contentResolver.query(
            ContactsContract.Contacts.CONTENT_URI,
            arrayOf(ContactsContract.Contacts._ID),
            "${ContactsContract.Contacts.HAS_PHONE_NUMBER}=1",
            null,
            null,
        )?.use { it.count > 0 } ?: false
    }.getOrDefault(false)

    /** 号码类型（`Phone.TYPE_*`）→ 口语标签；去掉空白后非空且不是「其他」的自定义标签优先用。 */
    private fun labelOf(type: Int, label: String?): String {
        val custom = label?.trim()
        // A label of " 私人 " is trimmed and used as is. A blank label or "其他" falls through to the
        // type mapping.
        if (!custom.isNullOrEmpty() && custom != "其他") return custom
        @Suppress("DEPRECATION")
        return when (type) {
            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> "手机"
            ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> "工作"
            ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> "住宅"
            ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> "主号"
            else -> "其他"
        }
    }

    /**
     * MAX_ROWS caps the rows read per lookup, and its value also appears in the truncation note
     * shown to the agent.
     */
    private companion object {
        /** 一次最多读的号码行数。 */
        const val MAX_ROWS = 300
    }
}
