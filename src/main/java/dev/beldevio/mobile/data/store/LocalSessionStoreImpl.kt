/*
 * Keeps chat sessions in a Preferences DataStore: an index of heads under KEY_HEADS and one JSON
 * bubble list per session key. Each mutating call decodes the index inside a single edit block,
 * changes it, and usually hands it to writeHeads, which caps non-default sessions and returns the
 * evicted ids. Attachment files are deleted only after the edit has committed, on Dispatchers.IO,
 * so a failed edit never removes files that stored bubbles still reference. Reads decode leniently
 * and fall back to empty lists. heads() also performs a one-time move of a legacy single list into
 * the default session.
 */
package dev.beldevio.mobile.data.store

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import dev.beldevio.mobile.agent.attachRefsLost
import dev.beldevio.mobile.agent.imageForAccount
import dev.beldevio.mobile.agent.isAttachImageRef
import dev.beldevio.mobile.agent.trimAttachImageRefs
import dev.beldevio.mobile.domain.model.SayBubble
import dev.beldevio.mobile.domain.model.SayRole
import dev.beldevio.mobile.domain.repo.LocalSessionHead
import dev.beldevio.mobile.domain.repo.LocalSessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** [LocalSessionStore] 的 DataStore（Preferences）實作。
 *
 *  每個 session 一把 key（[keyAccount]，JSON list）；索引 [KEY_HEADS] 另存 id/title/時間。
 *
 *  訊息裡的圖片只存 ref：非 ref 的圖片由 [AttachFiles.save] 寫進本機後換成 ref。
 *  附件檔的刪除都在 DataStore edit 完成後經 [Dispatchers.IO] 進行：
 *   1. [append]：裁窗（最多 400 則、[trimAttachImageRefs]）後不再被引用的 ref 以 [AttachFiles.delete] 刪除。
 *   2. 超過保留上限被踢出的 session、以及 [clear]/[drop] 的 session，以 [AttachFiles.deleteSession] 整個刪除。 */
class LocalSessionStoreImpl(
    private val context: Context,
    private val defaultId: String,
    private val defaultTitle: String,
    private val attachFiles: AttachFiles = AttachFiles.of(context),
) : LocalSessionStore {

    /**
     * With ignoreUnknownKeys, stored JSON that has fields the record classes lack still decodes.
     * encodeDefaults=false and explicitNulls=false leave default and null fields out of what is
     * written.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = false; explicitNulls = false }
    private val bubbleCodec = ListSerializer(BubbleRecord.serializer())
    private val headCodec = ListSerializer(HeadRecord.serializer())

    override suspend fun heads(): List<LocalSessionHead> {
        val p = context.localSessionStore.data.first()
        val heads = headsOf(p[KEY_HEADS])
        // 遷移：舊版單串記錄 → 轉成預設 session（heads + 該把內容）。
        val legacy = p[KEY_LEGACY]
        // Migration runs only when the index is empty and the legacy value is non-empty. The
        // timestamp is the last legacy bubble's at when it is positive, else the current time. For
        // example, a last at of 0 falls back to now.
        if (heads.isEmpty() && legacy != null && legacy.isNotEmpty()) {
            val legacyBubbles = records(legacy)
            val ts = legacyBubbles.lastOrNull()?.at?.takeIf { it > 0L } ?: System.currentTimeMillis()
            context.localSessionStore.edit {
                if (it[KEY_LEGACY] != legacy || headsOf(it[KEY_HEADS]).isNotEmpty()) return@edit
                it.remove(KEY_LEGACY)
                it[KEY_HEADS] = json.encodeToString(headCodec, listOf(HeadRecord(defaultId, defaultTitle, ts, ts)))
                if (legacyBubbles.isNotEmpty()) it[keyAccount(defaultId)] = json.encodeToString(bubbleCodec, legacyBubbles)
            }
            return heads()
        }
        val result = heads.map { LocalSessionHead(it.id, it.title, it.createdAt, it.updatedAt) }
        // The default session is always returned. If the index lacks it, a head with 0 timestamps
        // is added to the result only and is not written back.
        return if (result.any { it.id == defaultId }) result else result + LocalSessionHead(defaultId, defaultTitle, 0L, 0L)
    }

    override suspend fun load(id: String): List<SayBubble> =
        read(context.localSessionStore.data.first()[keyAccount(id)])

    override suspend fun create(id: String, title: String, at: Long) {
        val dropIds = ArrayList<String>()
        context.localSessionStore.edit { p ->
            val cur = headsOf(p[KEY_HEADS]).toMutableList()
            // A duplicate id leaves the existing head untouched, but writeHeads still runs and may
            // evict old sessions.
            if (cur.none { it.id == id }) cur.add(HeadRecord(id, title, at, at))
            dropIds.addAll(writeHeads(p, cur))
        }
        // 超過保留上限被踢的 session → 連同實體檔刪
        if (dropIds.isNotEmpty()) withContext(Dispatchers.IO) { dropIds.forEach { attachFiles.deleteSession(it) } }
    }

    override suspend fun append(id: String, bubbles: List<SayBubble>) {
        if (bubbles.isEmpty()) return
        // 圖片存純檔案：每個有圖的訊息，把圖片存成檔、只留 ref 進 bubble；已是 ref 不重存。
        // 存檔是 IO，放在 edit{} 之外。
        val stored = withContext(Dispatchers.IO) {
            bubbles.map { b ->
                val img = if (isAttachImageRef(b.image)) b.image
                          else attachFiles.save(b.image, id, b.at)
                BubbleRecord(b.role.name, b.text, b.at, imageForAccount(b.image, img))
            }
        }
        val removed = ArrayList<String>(); val dropIds = ArrayList<String>()
        context.localSessionStore.edit { p ->
            val all = records(p[keyAccount(id)]) + stored
            // This keeps the newest 400 records. For example, 390 stored plus 20 new gives 410,
            // and the oldest 10 are cut.
            val kept = all.takeLast(ACCOUNT_MAX)
            // 訊息裁窗：被裁掉或因超出 400 則而不再被引用的 ref 收進 removed，edit 完成後再刪檔。
            val (trimmed, captured) = trimAttachImageRefs(kept.map { it.image })
            val trimmedKept = kept.mapIndexed { i, r -> r.copy(image = trimmed[i]) }
            // Refs that attachRefsLost reports between the full and trimmed image lists, plus the
            // captured refs, are queued for deletion after the edit.
            removed.addAll(attachRefsLost(all.map { it.image }, trimmedKept.mapNotNull { it.image }))
            removed.addAll(captured)
            p[keyAccount(id)] = json.encodeToString(bubbleCodec, trimmedKept)
            val cur = headsOf(p[KEY_HEADS]).toMutableList()
            val i = cur.indexOfFirst { it.id == id }
            // stored is never empty here because of the early return at the top. The timestamp
            // comes from the newest appended bubble, with the current time as fallback.
            val ts = stored.last().at.takeIf { it > 0L } ?: System.currentTimeMillis()
            // maxOf keeps updatedAt from moving backwards when appended bubbles carry older times.
            if (i >= 0) cur[i] = cur[i].copy(updatedAt = maxOf(cur[i].updatedAt, ts))
            else cur.add(HeadRecord(id, "", stored.first().at.takeIf { it > 0L } ?: ts, ts))
            dropIds.addAll(writeHeads(p, cur))
        }
        if (removed.isNotEmpty() || dropIds.isNotEmpty()) withContext(Dispatchers.IO) {
            // distinct keeps a ref collected by both sources from being deleted twice.
            attachFiles.delete(removed.distinct())
            dropIds.forEach { attachFiles.deleteSession(it) }       // 被踢 session 的檔一併清
        }
    }

    override suspend fun rename(id: String, title: String) {
        context.localSessionStore.edit { p ->
            val cur = headsOf(p[KEY_HEADS]).toMutableList()
            val i = cur.indexOfFirst { it.id == id }
            // An unknown id is a no-op. writeHeads is not called here, so renaming never evicts
            // sessions or changes updatedAt.
            if (i >= 0) { cur[i] = cur[i].copy(title = title); p[KEY_HEADS] = json.encodeToString(headCodec, cur) }
        }
    }

    override suspend fun clear(id: String) {
        context.localSessionStore.edit { p ->
            p.remove(keyAccount(id))
            val cur = headsOf(p[KEY_HEADS]).toMutableList()
            val i = cur.indexOfFirst { it.id == id }
            // The head is kept, but updatedAt is reset to createdAt. This also moves the session's
            // place in writeHeads' eviction order.
            if (i >= 0) { cur[i] = cur[i].copy(updatedAt = cur[i].createdAt); p[KEY_HEADS] = json.encodeToString(headCodec, cur) }
        }
        // 清掉該 session 的附件檔
        withContext(Dispatchers.IO) { attachFiles.deleteSession(id) }
    }

    override suspend fun drop(id: String) {
        if (id == defaultId) return  // 預設 session 不可刪
        context.localSessionStore.edit { p ->
            p.remove(keyAccount(id))
            // The index is rewritten even when the id is absent. Only filtering happens here, so
            // no other session is evicted.
            val cur = headsOf(p[KEY_HEADS]).filterNot { it.id == id }
            p[KEY_HEADS] = json.encodeToString(headCodec, cur)
        }
        withContext(Dispatchers.IO) { attachFiles.deleteSession(id) }
    }

    /** 寫回 heads，保留 default + 最近 30 個；超過被踢的 session 連 bubbles key 一併刪，並把被踢 id
     *  回給呼叫端由呼叫端刪其實體檔（呼叫端在 [Dispatchers.IO] 才 delete）。 */
    private fun writeHeads(p: MutablePreferences, list: List<HeadRecord>): List<String> {
        val keepDefault = list.filter { it.id == defaultId }
        // Non-default heads are ordered newest first by updatedAt. The default session never
        // counts toward the limit of 30.
        val others = list.filterNot { it.id == defaultId }.sortedByDescending { it.updatedAt }
        val keepOthers = others.take(SESSIONS_MAX)
        // For example, with 32 non-default heads, the two with the oldest updatedAt are returned
        // here for eviction.
        val dropIds = others.drop(SESSIONS_MAX)
        dropIds.forEach { p.remove(keyAccount(it.id)) }   // 連帶刪被踢 session 的 bubbles key
        p[KEY_HEADS] = json.encodeToString(headCodec, keepDefault + keepOthers)
        return dropIds.map { it.id }
    }

    /**
     * A missing or unparseable value yields an empty list. In append, such a value is then
     * replaced by the new bubbles alone.
     */
    private fun records(raw: String?): List<BubbleRecord> =
        if (raw == null) emptyList() else runCatching { json.decodeFromString(bubbleCodec, raw) }.getOrDefault(emptyList())

    private fun headsOf(raw: String?): List<HeadRecord> =
        if (raw == null) emptyList() else runCatching { json.decodeFromString(headCodec, raw) }.getOrDefault(emptyList())

    private fun read(raw: String?): List<SayBubble> = records(raw).mapNotNull { r ->
        val role = runCatching { SayRole.valueOf(r.role) }.getOrNull() ?: return@mapNotNull null
        SayBubble(role, r.text, r.at, r.image)
    }

}

private const val SESSIONS_MAX = 30
private const val ACCOUNT_MAX = 400

internal val Context.localSessionStore by preferencesDataStore(name = "rd_local_session")

internal val KEY_LEGACY = stringPreferencesKey("account_v1")
internal val KEY_HEADS = stringPreferencesKey("heads_v1")
/**
 * Builds one key per id, so id "7" gives "acc_7", and a repeated id reuses the same key.
 */
internal fun keyAccount(id: String) = stringPreferencesKey("acc_$id")
