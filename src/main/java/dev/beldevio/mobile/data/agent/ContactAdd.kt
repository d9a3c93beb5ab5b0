/*
 * Creates a new phone contact from a model-supplied name and number, as a local tool that needs
 * confirmation first. askDetail and run both pass the raw arguments through planContactSave, so a
 * Bad plan's hint is returned in place of the confirmation text or the write. run checks write
 * permission through ensureWriteContacts, calls insert, and turns its three Wrote outcomes into
 * Done, Rejected or Failed messages for the agent. insert owns the rollback: the RawContact row is
 * created first, and appendRows fills it in afterwards.
 */
package dev.beldevio.mobile.data.agent

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.provider.ContactsContract

import dev.beldevio.mobile.agent.ContactAddPlan
import dev.beldevio.mobile.agent.ContactSave
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.planContactSave
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.core.FrameLog

import kotlinx.serialization.json.JsonObject

/**
 * 把一个人（名字 + 号码）新建进手机通讯录；只新建，不改也不删已有的联系人。
 *
 * 确认后经 [PermissionBroker] 申请写通讯录权限，再写一行本地 `RawContact`
 * （`account_type`、`data_set` 置空），再补「名字」「号码」两行 Data（号码存成「手机」那一档）。
 * 补行中途失败就删掉这条 `RawContact`，不留半条。
 */
class ContactAdd(
    private val context: Context,
    private val broker: PermissionBroker,
) : LocalTool {
    override val name = "contact_add"
    override val title = "存进通讯录"
    override val description =
        "往**手机通讯录**里新建一个人：名字 + 号码。用户说「存一下这个号码」「这是楼下快递柜的电话，记下来」" +
            "「把他的号存进通讯录」时用。只能新建，**不会改也不会删已经有的人**：" +
            "“把张三的号码改成 139…”这种做不到，要照实说一句让用户自己在通讯录里改。" +
            "存之前会把名字和号码念给用户看，等他点一下头。name 只放称呼，number 只放号码——分开报，混在一句话里会被拒。" +
            "第一次用会请用户授权写通讯录。"
    override val policy = ToolPolicy.CONFIRM

    override fun params(): JsonObject = props(
        "name" to stringProp(
            "叫什么：只放称呼（「张三」「楼下快递柜」），不要把号码或一整句话塞进来",
        ),
        "number" to stringProp("号码：一串能直接拨的数字（可带 +86、空格、连字符）"),
    )

    /**
     * A Bad plan returns its hint as the detail text, so an unusable name or number is reported
     * before any confirmation of a save.
     */
    override fun askDetail(args: JsonObject): String {
        val plan = planContactSave(args.str("name"), args.str("number"))
        val save = when (plan) {
            is ContactAddPlan.Bad -> return plan.hint
            is ContactAddPlan.Ok -> plan.save
        }
        return "在通讯录里新建「${save.name}」，号码 ${save.number}（存成手机那个号）"
    }

    override suspend fun run(args: JsonObject): ToolResult {
        val save = when (val plan = planContactSave(args.str("name"), args.str("number"))) {
            is ContactAddPlan.Bad -> return ToolResult.Failed(plan.hint)
            is ContactAddPlan.Ok -> plan.save
        }
        // A non-null result means permission was not obtained; it is returned as-is, and nothing
        // has been written at that point.
        ensureWriteContacts(
            context,
            broker,
            "要往你的通讯录里新建一个人（「${save.name}」），只新建，不改也不删原有的",
        )?.let { return it }
        return when (val wrote = insert(save)) {
            Wrote.Ok -> ToolResult.Done(
                "已经存进通讯录：「${save.name}」${save.number}（号码存成「手机」那一档）。" +
                    "这是新建的一条，没有动过原有的人。",
                true,
            )

            // A refusal maps to Rejected rather than Failed, and its text tells the agent not to
            // retry or store the number elsewhere.
            Wrote.Denied -> ToolResult.Rejected(
                "系统还是不让写通讯录（授权没落下来）。把号码照实念给用户，让他在通讯录里自己新建一条；" +
                    "不要反复重试，也不要拿 remember_local 替他把号存下（那是长记忆，不是通讯录）。",
            )

            is Wrote.Broke -> ToolResult.Failed(
                "存的时候出错：${wrote.why}。已经当场撤回，不会留半条。" +
                    "照实说一句没存进去，把名字和号码原样给用户看，让他自己存。",
            )
        }
    }

    /** 插进通讯录；成功 `Ok`，被拒 `Denied`，别的异常 `Broke`。 */
    private fun insert(save: ContactSave): Wrote {
        val resolver = context.contentResolver
        // A SecurityException here still becomes Denied even though ensureWriteContacts succeeded.
        // Other exceptions keep only their class name, and a null Uri is treated as a failure.
        val raw = try {
            // account_type 与 data_set 都置空：建成手机本地联系人
            resolver.insert(
                ContactsContract.RawContacts.CONTENT_URI,
                ContentValues().apply {
                    putNull(ContactsContract.RawContacts.ACCOUNT_TYPE)
                    putNull(ContactsContract.RawContacts.DATA_SET)
                },
            )
        } catch (_: SecurityException) {
            return Wrote.Denied
        } catch (t: Exception) {
            return Wrote.Broke(t.javaClass.simpleName)
        } ?: return Wrote.Broke("系统没给新建联系人的地址")
        // parseId throws if the Uri's last segment is not a number; runCatching turns that into
        // null, and the method returns Broke.
        val rawId = runCatching { ContentUris.parseId(raw) }.getOrNull()
            ?: return Wrote.Broke("没认出新联系人的编号")
        // 名字/号码两行分两步插：任一步失败 → 删掉这条半成品，不留无名字无号码的野行。
        val appended = runCatching { appendRows(rawId, save) }
        if (appended.isSuccess) return Wrote.Ok
        // A failed delete is swallowed, so the error reported is always the one from appendRows.
        // For rawId 42, the delete targets the raw_contacts URI ending in /42.
        runCatching {
            resolver.delete(
                ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId),
                null,
                null,
            )
        }
        val err = appended.exceptionOrNull()
        FrameLog.note("存人失败已撤回：${err?.javaClass?.simpleName} ${err?.message}")
        // A SecurityException from the data rows also becomes Denied. Anything else, such as the
        // IllegalStateException from error(), becomes Broke("IllegalStateException").
        return if (err is SecurityException) Wrote.Denied else Wrote.Broke(err?.javaClass?.simpleName ?: "写不进去")
    }

    /**
     * The name row goes in first and the number row second. If the name insert fails, the number
     * row is never tried. If the number insert fails, the name row stays until insert deletes the
     * RawContact.
     */
    private fun appendRows(rawId: Long, save: ContactSave) {
        val resolver = context.contentResolver
        resolver.insert(
            ContactsContract.Data.CONTENT_URI,
            ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                )
                put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, save.name)
            },
        ) ?: error("名字那一行插不进去")
        resolver.insert(
            ContactsContract.Data.CONTENT_URI,
            ContentValues().apply {
                put(ContactsContract.Data.RAW_CONTACT_ID, rawId)
                put(
                    ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                )
                put(ContactsContract.CommonDataKinds.Phone.NUMBER, save.number)
                // TYPE_MOBILE is a predefined type, so no LABEL column is needed; a label is only
                // read for TYPE_CUSTOM.
                put(
                    ContactsContract.CommonDataKinds.Phone.TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                )
            },
        ) ?: error("号码那一行插不进去")
    }
}
