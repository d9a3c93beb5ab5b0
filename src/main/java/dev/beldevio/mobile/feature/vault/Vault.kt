/*
 * Keeps a single recorded read grant on one document tree picked by the user, and reads that tree
 * through the system document provider without ever changing it. The record lives in a VaultStore
 * file, but it counts only while the system still lists a persisted read permission for the same
 * uri, which grantOrNull checks on every use. grant takes the permission before saving the record
 * and hands back the old tree's permission once it is replaced; revoke gives up the permission and
 * then clears the record. list, resolve and read run provider queries on the IO dispatcher and map
 * failures to result types instead of throwing.
 */
package dev.beldevio.mobile.feature.vault

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract
import dev.beldevio.mobile.agent.FileEntry
import dev.beldevio.mobile.agent.TreeRoot
import dev.beldevio.mobile.agent.pickByName
import dev.beldevio.mobile.agent.sortEntries
import dev.beldevio.mobile.agent.treeLabel
import dev.beldevio.mobile.agent.treeOf
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.data.store.VaultGrant
import dev.beldevio.mobile.data.store.VaultStore
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 只读的**账本 + 列目录 + 找叶子 + 读内容**。
 *  - 账本在 [VaultStore] 那里:这里只管"存 / 读 / 查活不活"。
 *  - [current] 只信账本里记得的、[isLive] 才当数 —— 人可以在系统设置里随时收回,账本自己不会知道。
 *    [grantOrNull] 是把两者并一起的入口。
 *  - **目录/叶子只读**:没有 create / write / delete。
 */
internal object Vault {

    /**
     * Maps each record file's absolute path to its one VaultStore; every access goes through
     * storeOf, which holds this map's lock.
     */
    private val stores: MutableMap<String, VaultStore> = HashMap()

    /** 单飞口径:同一个账本文件只一份实例。 */
    fun storeOf(context: Context): VaultStore = synchronized(stores) {
        // The application context is used so callers with different contexts land on the same path
        // and share one instance.
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        stores.getOrPut(file.absolutePath) { VaultStore(file) }
    }

    /** 账本原样 —— **可能已失效**。要确认还活着走 [grantOrNull]。 */
    fun current(context: Context): VaultGrant? = storeOf(context).current()

    /** 账本文件是否读不出来。 */
    fun bookUnreadable(context: Context): Boolean = storeOf(context).load().unreadable

    /**
     * 用之前总确认活着。查系统的持久授权里有没有**这一个 uri** 的读权;查不到 / 查询出错 → false。
     * [grant] 为 null 返回 false(没记得,谈不上活)。
     */
    fun isLive(context: Context, grant: VaultGrant?): Boolean {
        if (grant == null) return false
        val uri = Uri.parse(grant.uri)
        return runCatching {
            // Only an exact match on the recorded uri with read access counts, so a permission on
            // a parent or sibling tree does not keep this record live.
            context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }
        }.getOrDefault(false)
    }

    /** 账本里记得 **且** 授权还活 → 才当数。 */
    fun grantOrNull(context: Context): VaultGrant? {
        // A missing record returns null before any permission query runs.
        val g = current(context) ?: return null
        return if (isLive(context, g)) g else null
    }

    /** 把账本里那个树 uri 拆回 [TreeRoot](用 [treeOf])。非法 → null。 */
    fun rootOf(grant: VaultGrant): TreeRoot? = treeOf(grant.uri)

    /** 换了根之后收走的是哪一本 + 系统那边真还掉了没。 */
    data class Drop(val label: String, val released: Boolean)

    /** 收下一个新 uri 的结果。[Took] 带上顺手换掉了哪一本。 */
    sealed interface Grant {
        data class Took(val label: String, val dropped: Drop?) : Grant
        data class Failed(val error: String) : Grant
        data object BadUri : Grant
    }

    /**
     * 收下挑的那个 [uriString]。流程:
     *  1. 拆不出树 → [Grant.BadUri];
     *  2. **先要一次持久读权**,拿不下来就不记进账 → [Grant.Failed];
     *  3. 记进账,记不上就把刚要的权还掉 → [Grant.Failed];
     *  4. 若记得一个**不同的**旧 uri,顺手向系统**还这份权**,结果带在 [Drop] 里;
     *  5. [Grant.Took] 回去说收下了啥。
     *
     * [now] 是记进账的时间。
     */
    fun grant(context: Context, uriString: String, now: Long = System.currentTimeMillis()): Grant {
        val app = context.applicationContext
        // The uri is parsed as a tree first, so a string that is not a tree is refused before any
        // permission is requested.
        val root = treeOf(uriString) ?: return Grant.BadUri

        // **先要、再记**。
        val outcome = runCatching {
            app.contentResolver.takePersistableUriPermission(
                Uri.parse(uriString),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }
        outcome.onFailure {
            // simpleName can be empty, for example for an anonymous exception class, so a fixed
            // fallback reason is used when the name is blank.
            val detail = it::class.java.simpleName.orEmpty()
            FrameLog.note("持久授权没拿下来：$detail")
            return Grant.Failed(detail.ifBlank { "没应" })
        }

        // The label comes from the new tree's document id and is saved into the record with the
        // uri and time.
        val label = treeLabel(root.docId)
        val account = storeOf(app)
        // 先把旧的捞着:记进账以后 current() 就是新的了。
        val previous = account.current()
        // When saving fails, the permission just taken is given back unless the old record names
        // the same uri, so the system never keeps a grant that the record does not mention.
        if (!account.save(VaultGrant(uriString, label, now))) {
            // 账本没落下来,这把权就是悬空在手里的 —— 不留它。
            if (previous?.uri != uriString) runCatching {
                app.contentResolver.releasePersistableUriPermission(
                    Uri.parse(uriString),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
                )
            }
            return Grant.Failed("这本账没落上盘")
        }

        // Picking the same uri again saves the new record but releases nothing, so dropped stays
        // null and the permission just taken stays in force.
        val dropped = previous
            ?.takeIf { it.uri != uriString }
            ?.let { prev ->
                // 成败照回;即使没还成,旧的也已经不在账上了。
                val released = runCatching {
                    app.contentResolver.releasePersistableUriPermission(
                        Uri.parse(prev.uri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }.isSuccess
                // A blank saved label falls back to the old tree's label, or to its raw uri when
                // that uri no longer parses as a tree.
                Drop(prev.label.ifBlank { treeLabel(treeOf(prev.uri)?.docId ?: prev.uri) }, released)
            }
        return Grant.Took(label, dropped)
    }

    /**
     * 随时收回。先向系统把**持久读权**还掉,再把账本抹了。没记过 → true;
     * 还权没成只记一笔,照样抹账。
     */
    fun revoke(context: Context): Boolean {
        val app = context.applicationContext
        // With nothing recorded there is nothing to release, so this counts as success.
        val current = storeOf(app).current() ?: return true
        runCatching {
            app.contentResolver.releasePersistableUriPermission(
                Uri.parse(current.uri),
                Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
        }.onFailure {
            FrameLog.note("撤销时释放持久授权没成：${it::class.java.simpleName}")
        }
        // The record is cleared even when the release failed, so the result reflects only whether
        // the store managed to clear it.
        return storeOf(app).clear()
    }

    /** [list] 列一层的结果。 */
    sealed interface Layer {
        /** 拿到了。[truncated]:到了上限还有没列进来的。 */
        data class Ok(val entries: List<FileEntry>, val truncated: Boolean) : Layer
        /** 这一层找不着。 */
        data object NotFound : Layer
        /** 授权不作数了 / 查询没回执 / 别的出错。 */
        data class Blocked(val error: String) : Layer
    }

    /**
     * 列这一层的直接子项。**只顺着子树走**:docId 拿来直接拼进这棵树的 children uri。
     *
     * @param cap 最多拿回来的项数;超了就截断,[Layer.Ok.truncated] 为 true。
     */
    suspend fun list(context: Context, root: TreeRoot, docId: String, cap: Int = WALK_CAP): Layer =
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            // The document id is joined onto this tree's own uri, so the query can only reach
            // documents under the granted tree.
            val children = DocumentsContract.buildChildDocumentsUriUsingTree(
                Uri.parse(root.uri),
                docId,
            )
            runCatching<Layer> {
                val out = ArrayList<FileEntry>()
                // A null cursor means the provider did not answer, which is reported as Blocked
                // and not as an empty layer.
                val cursor = app.contentResolver.query(children, PROJECTION, null, null, null) ?: return@runCatching Layer.Blocked("没有回执")
                cursor.use { c ->
                    while (c.moveToNext()) {
                        val childDocId = c.textOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID)
                            ?: continue // 没 docId 的行回不去,扔掉
                        // The cap is checked only when one more usable row shows up: with cap 400,
                        // 401 rows give 400 entries and truncated true, while exactly 400 rows
                        // give truncated false. The rows come in provider order and are sorted
                        // only after the cut.
                        if (out.size >= cap) return@runCatching Layer.Ok(sortEntries(out), truncated = true)
                        out.add(entryOf(c, childDocId))
                    }
                }
                Layer.Ok(sortEntries(out), truncated = false)
            }.getOrElse { e ->
                when (e) {
                    is SecurityException -> Layer.Blocked("授权已经不作数了")
                    is FileNotFoundException -> Layer.NotFound
                    else -> { FrameLog.note("列这一层没成：${e::class.java.simpleName}"); Layer.Blocked(e::class.java.simpleName) }
                }
            }
        }

    /** [resolve] 的结果。 */
    sealed interface Hit {
        /**
         * 没命中。[at] 是没找着的那一段,[parentLabel] 是它上一层的名字,
         * [siblings] 是**枚过的那一层**的直接子名(最多 60 个)。
         */
        data class Missing(val at: String, val parentLabel: String, val siblings: List<String>) : Hit

        /** 这一层进不去(授权不作数了 / 出错)。 */
        data object Broken : Hit

        /**
         * Holds the entry reached after the last segment, or the root entry when no segments are
         * given.
         */
        data class Found(val entry: FileEntry) : Hit
    }

    /** 按 [segments] 从根一层层往下找。[segments] 为空 → 根本身。 */
    suspend fun resolve(context: Context, root: TreeRoot, segments: List<String>): Hit {
        if (segments.isEmpty()) return Hit.Found(rootEntry(root))

        // The walk starts at the tree root, and each segment lists the current folder with the
        // default cap, so a child that falls past the cap in provider order ends as Missing.
        var cur = rootEntry(root)
        for (seg in segments) {
            // A missing folder gives Missing with no siblings, because no layer was listed to
            // offer names.
            cur = when (val layer = list(context, root, cur.docId)) {
                is Layer.Blocked -> return Hit.Broken
                is Layer.NotFound -> return Hit.Missing(seg, cur.name, emptyList())
                is Layer.Ok -> pickByName(layer.entries, seg)
                    ?: return Hit.Missing(seg, cur.name, layer.entries.take(60).map(FileEntry::name))
            }
        }
        return Hit.Found(cur)
    }

    /** [read] 的结果。 */
    sealed interface Body {
        /** 拿到了。[overflow]:文件比上限大,读到上限前就停了。 */
        data class Ok(val bytes: ByteArray, val overflow: Boolean) : Body
        /**
         * The document could not be opened, or the provider had no stream for it.
         */
        data object NotFound : Body
        /**
         * Access was refused or another error stopped the read; error holds a short reason.
         */
        data class Blocked(val error: String) : Body
    }

    /** 读这个文档的内容,最多 [capBytes] 字节。 */
    suspend fun read(
        context: Context,
        root: TreeRoot,
        docId: String,
        capBytes: Int = 256 * 1024,
    ): Body = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val uri = DocumentsContract.buildDocumentUriUsingTree(Uri.parse(root.uri), docId)
        runCatching<Body> {
            // A null stream is treated the same as a missing file.
            val input = app.contentResolver.openInputStream(uri) ?: return@runCatching Body.NotFound
            input.use { stream ->
                val buf = ByteArrayOutputStream(32 * 1024)
                val slab = ByteArray(16 * 1024)
                var overflow = false
                while (true) {
                    val n = stream.read(slab)
                    if (n < 0) break
                    // The cap is checked before a chunk is written, and the chunk that would cross
                    // it is dropped whole. With a cap of 262144, 258000 bytes already buffered and
                    // a 16384-byte chunk, the total of 274384 is too large, so the result has
                    // 258000 bytes and overflow true.
                    if (buf.size() + n > capBytes) { overflow = true; break }
                    buf.write(slab, 0, n)
                }
                Body.Ok(buf.toByteArray(), overflow)
            }
        }.getOrElse { e ->
            when (e) {
                is SecurityException -> Body.Blocked("授权已经不作数了")
                is FileNotFoundException -> Body.NotFound
                else -> { FrameLog.note("读这个文件没成：${e::class.java.simpleName}"); Body.Blocked(e::class.java.simpleName) }
            }
        }
    }

    /**
     * These are the only columns list asks for, and they are all the columns entryOf reads.
     */
    private val PROJECTION = arrayOf(
        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
        DocumentsContract.Document.COLUMN_MIME_TYPE,
        DocumentsContract.Document.COLUMN_SIZE,
    )

    /** 游标当前行 → [FileEntry]。目录不取大小(-1)。 */
    private fun entryOf(c: Cursor, docId: String): FileEntry {
        val mime = c.textOf(DocumentsContract.Document.COLUMN_MIME_TYPE).orEmpty()
        // Only the directory MIME type marks a folder; any other type, including empty, counts as
        // a file.
        val isDir = mime == DocumentsContract.Document.MIME_TYPE_DIR || mime == "vnd.android.document/directory"
        // 名空着的罕见情况,退到 docId 尾段给个可读串。
        val name = c.textOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME)?.takeIf(String::isNotBlank)
            ?: docId.substringAfterLast('/').ifBlank { docId }
        val i = c.getColumnIndex(DocumentsContract.Document.COLUMN_SIZE)
        // Size is -1 for folders, for a missing or null size column, and when reading the value as
        // a long fails.
        val size = if (!isDir && i >= 0 && !c.isNull(i)) runCatching { c.getLong(i) }.getOrDefault(-1L) else -1L
        return FileEntry(name, docId, mime, size, isDir)
    }

    /**
     * Returns null both when the provider left the column out and when the row holds null, so
     * callers treat both the same way.
     */
    private fun Cursor.textOf(column: String): String? {
        val i = getColumnIndex(column)
        return if (i >= 0 && !isNull(i)) getString(i) else null
    }

    /** 树本身当起步的那一项:名字取 [treeLabel],是目录,没有大小。 */
    fun rootEntry(root: TreeRoot): FileEntry = FileEntry(
        treeLabel(root.docId),
        root.docId,
        DocumentsContract.Document.MIME_TYPE_DIR,
        -1L,
        true,
    )

    /** 一个目录下最多拿回来的项数。 */
    private const val WALK_CAP = 400

    /**
     * The record file sits directly under the app's private files directory, and storeOf turns its
     * path into the map key.
     */
    private const val FILE_NAME = "vault.json"
}
