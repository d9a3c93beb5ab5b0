/*
 * Holds the long-term memory screen's state in a single MemoryUiState flow that the UI observes
 * and that every action replaces through copy. The open edit sheet, the id awaiting delete
 * confirmation and the one-line note are separate fields, so starting an edit clears the delete
 * prompt and the note, while cancelling drops only the sheet and the prompt. Saves and deletes run
 * in viewModelScope and only close things or set the note. The row list itself changes only when
 * the store's watch flow emits.
 */
package dev.beldevio.mobile.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.beldevio.mobile.agent.MemoryKind
import dev.beldevio.mobile.agent.applyMemoryEdit
import dev.beldevio.mobile.agent.applyMemoryRemove
import dev.beldevio.mobile.agent.applyMemoryUpsert
import dev.beldevio.mobile.agent.memorySecretReason
import dev.beldevio.mobile.domain.repo.LocalMemoryStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 长期记忆页面的状态保存处。列表从 [LocalMemoryStore] 一路流过来，
 * 每次保存都把整张便条写回仓库，流自己把新的列表广播出来——页面不维护第二份列表。
 *
 * 每一次改动（添加/编辑/删除）都走同一套路：读当前便条（读不到就停下并告诉用户）
 * → 往 agent 的纯函数（[applyMemoryUpsert]/[applyMemoryEdit]/[applyMemoryRemove]）
 * 过一遍拿到新便条 → 写回仓库，再用一句白话把结果说给用户听。
 */
class LocalMemoryViewModel(
    private val memories: LocalMemoryStore,
) : ViewModel() {

    private val _state = MutableStateFlow(MemoryUiState())
    val state: StateFlow<MemoryUiState> = _state.asStateFlow()

    /** 订阅仓库的 `watch()`：每次变更都重算一遍列表。 */
    init {
        viewModelScope.launch {
            // Rows are rebuilt with the clock read at each emission, so any time-based row content
            // reflects when the store last changed, and loading is cleared here.
            memories.watch().collect { items ->
                _state.value = _state.value.copy(
                    rows = memoryRows(items, System.currentTimeMillis()),
                    loading = false,
                )
            }
        }
    }

    // ── 编辑 sheet ───────────────────────────────────────────────────────────

    /** “记下一条”：新开一页空 sheet，分类默认偏好。 */
    fun startAdd() {
        _state.value = _state.value.copy(
            editing = MemoryDraft(id = "", isNew = true, kind = MemoryKind.PREFERENCE, text = ""),
            pendingDelete = null,
            note = null,
        )
    }

    /** 点某条的编辑：打开 sheet 带着它原来的分类和原话，留原 id（保存是改它不是加一条）。 */
    fun startEdit(id: String) {
        // An id that is not among the current rows makes this a no-op, leaving any open sheet and
        // note as they were.
        val row = _state.value.rows.firstOrNull { it.id == id } ?: return
        _state.value = _state.value.copy(
            editing = MemoryDraft(id = row.id, isNew = false, kind = row.kind, text = row.text),
            pendingDelete = null,
            note = null,
        )
    }

    fun onDraftChange(draft: MemoryDraft) {
        // Updates arriving while no sheet is open are dropped, so a late text event cannot reopen
        // a closed sheet.
        if (_state.value.editing == null) return
        _state.value = _state.value.copy(editing = draft)
    }

    fun pickKind(kind: MemoryKind) {
        val current = _state.value.editing ?: return
        _state.value = _state.value.copy(editing = current.copy(kind = kind))
    }

    fun cancelEdit() {
        _state.value = _state.value.copy(editing = null, pendingDelete = null)
    }

    // ── 保存（新增或编辑，同一条后台过道）────────────────────────────────────

    fun save() {
        val draft = _state.value.editing ?: return
        val text = draft.text.trim()
        // Whitespace-only input lands here too, because it was trimmed first; the sheet stays open
        // and only the note is set.
        if (text.isEmpty()) {
            _state.value = _state.value.copy(note = "空着的一句话不记，也不关掉这一格。")
            return
        }
        // 撞密钥特征就整条不进，先挡住并说明原因。
        val secret = memorySecretReason(text)
        if (secret != null) {
            _state.value = _state.value.copy(note = "这一条记不下：" + secret)
            return
        }
        val now = System.currentTimeMillis()
        // 先看这一行原文（空白折成一个空格后）会不会超过 120 字，保存后照直说。
        val wasClippable = Regex("\\s+").replace(text, " ").trim().length > 120
        viewModelScope.launch {
            // A failed load stops the save; the sheet stays open and only the note is set.
            val current = runCatching { memories.load() }.getOrElse { cause ->
                _state.value = _state.value.copy(note = cause.uiMessage("这一条没存上，盘上还是原来的样子。"))
                return@launch
            }
            val next = (
                if (draft.isNew) {
                    applyMemoryUpsert(current, draft.kind, text, "手动", now)
                } else {
                    applyMemoryEdit(current, draft.id, draft.kind, text, "手动改过", now)
                }
                ).component1()
            // 这次保存挤掉了几条旧的。
            val pushedOut = memorySqueezed(current, next, if (draft.isNew) null else draft.id)
            val outcome = runCatching {
                memories.save(next)
            }
            outcome.onSuccess {
                _state.value = _state.value.copy(
                    editing = null,
                    note = when {
                        // The notes have a fixed priority. A squeeze count wins over the clipping
                        // message, which wins over the plain new-or-edited message, so a
                        // 130-character new entry that pushes one out reports only the squeeze.
                        pushedOut > 0 -> "记下了。已经满 20 条，把最旧那 $pushedOut 条挤掉了。"
                        wasClippable -> "记下了，不过超了 120 字，已经剪到装得下的长度。"
                        draft.isNew -> "记下了。从现在起每次任务都带着这一条。"
                        else -> "改好了。从现在起带着改过的这一条。"
                    },
                )
            }
            // On failure the editing draft is left in place, so the sheet stays open for another
            // try.
            outcome.onFailure { cause ->
                _state.value = _state.value.copy(note = cause.uiMessage("这一条没存上，盘上还是原来的样子。"))
            }
        }
    }

    // ── 删除 ─────────────────────────────────────────────────────────────────

    fun askDelete(id: String) {
        _state.value = _state.value.copy(pendingDelete = id, note = null)
    }

    fun cancelDelete() {
        _state.value = _state.value.copy(pendingDelete = null)
    }

    fun confirmDelete() {
        // Does nothing unless askDelete has set an id first.
        val id = _state.value.pendingDelete ?: return
        viewModelScope.launch {
            val outcome = runCatching {
                // The outer catch sees both load and save failures. Either way pendingDelete is
                // cleared below.
                val current = memories.load()
                memories.save(applyMemoryRemove(current, id))
            }
            outcome.onSuccess {
                _state.value = _state.value.copy(
                    pendingDelete = null,
                    note = "忘掉了这一条。已经记过的别处不受影响。",
                )
            }
            outcome.onFailure { cause ->
                _state.value = _state.value.copy(
                    pendingDelete = null,
                    note = cause.uiMessage("这一条没删掉，还在账上。"),
                )
            }
        }
    }

    fun dismissNote() {
        _state.value = _state.value.copy(note = null)
    }
}
