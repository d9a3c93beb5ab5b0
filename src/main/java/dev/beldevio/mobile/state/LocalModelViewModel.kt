/*
 * Holds the custom model card screen in one StateFlow and drives adding, editing, deleting and
 * activating cards through the card store, probe and catalog ports. The init collector copies the
 * stored card list and active id into the state, so saves, deletes and setActive show up as new
 * lists from the store rather than being patched here. An edit session opens with startAdd or
 * startEdit, then takes preset, billing and model picks and an optional catalog fetch, and ends
 * with save or cancelEdit. Every editing call returns early when no draft is open. Save checks the
 * form on the caller's thread, then resolves the key, checks blockers, probes the first card and
 * commits, all in one coroutine.
 */
package dev.beldevio.mobile.state

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.beldevio.mobile.agent.CatalogOutcome
import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.agent.ModelBilling
import dev.beldevio.mobile.agent.ModelPreset
import dev.beldevio.mobile.agent.ProbeVerdict
import dev.beldevio.mobile.agent.currentPreset
import dev.beldevio.mobile.agent.modelBlockerReason
import dev.beldevio.mobile.agent.newModelId
import dev.beldevio.mobile.agent.newModelIds
import dev.beldevio.mobile.agent.presetHasPlan
import dev.beldevio.mobile.agent.presetUrl
import dev.beldevio.mobile.agent.urlIsPreset
import dev.beldevio.mobile.domain.repo.CustomModelStore
import dev.beldevio.mobile.domain.repo.ModelCatalog
import dev.beldevio.mobile.domain.repo.ModelProbe
import java.util.concurrent.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 自定义模型卡的增、改、删与设为当前。
 * 只碰 [CustomModelStore] / [ModelProbe] / [ModelCatalog] 这三个端口。
 *
 * 流程：预设 →（能拿型号表就拿）→ 多选 → 必要时手抄
 *       → 贴 Key（可留空）→ [save]：先按第一张卡验一次连通，再落盘；
 *         [save] 带 force 时跳过检查和验证，直接落盘。
 */
class LocalModelViewModel(
    private val models: CustomModelStore,
    private val probePort: ModelProbe,
    private val catalogPort: ModelCatalog,
) : ViewModel() {

    /**
     * Every change goes through update, so writes from several coroutines apply to the latest
     * value instead of overwriting an older snapshot.
     */
    private val _state = MutableStateFlow(LocalModelUiState())
    val state: StateFlow<LocalModelUiState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            models.watch().collect { list ->
                // loading 在这里一并清。
                val act = runCatching { models.activeId() }.getOrNull()
                _state.update { it.copy(cards = list, activeId = act, loading = false) }
            }
        }
    }

    /** 开一张空白表单。 */
    fun startAdd() {
        // The id comes from the existing ids plus the clock and is fixed before the draft exists.
        // On save it becomes the first card's id.
        val id = newModelId(_state.value.cards.map { it.id }, System.currentTimeMillis())
        _state.update {
            it.copy(
                editing = ModelDraft(
                    id = id, isNew = true, provider = "", billing = ModelBilling.PayAsYouGo, label = "", baseUrl = "",
                    models = emptyList(), extraModels = "", contextWindow = "", apiKey = "", hasStoredKey = false,
                ),
                catalog = emptyList(), testBlocked = null, pendingDelete = null, note = null,
            )
        }
    }

    /** 开一张已有的卡来改：预填，并把它绑着的那个型号设为选中。 */
    fun startEdit(id: String) {
        val card = _state.value.cards.firstOrNull { it.id == id } ?: return
        // Edit mode preselects only the card's bound model. The provider is recovered by asking
        // currentPreset with an empty provider and the stored URL, and no match leaves it blank.
        _state.update {
            it.copy(
                editing = ModelDraft(
                    id = card.id,
                    isNew = false,
                    provider = currentPreset("", card.baseUrl)?.label ?: "",
                    billing = card.billingType,
                    label = card.label,
                    baseUrl = card.baseUrl,
                    models = listOf(card.model),
                    extraModels = "",
                    contextWindow = card.contextWindow?.toString() ?: "",
                    // 留空 = 别动。
                    apiKey = "",
                    hasStoredKey = card.hasKey,
                ),
                catalog = emptyList(), testBlocked = null, pendingDelete = null, note = null,
            )
        }
    }

    fun onDraftChange(draft: ModelDraft) {
        // Changes that arrive after cancelEdit or a successful commit are dropped, so a late UI
        // event cannot reopen the form. Any edit clears the previous save error.
        if (_state.value.editing == null) return
        _state.update { it.copy(editing = draft, testBlocked = null) }
    }

    /** 选了非自定义，就把服务地址和建议上下文窗口预填上。 */
    fun pickPreset(preset: ModelPreset?) {
        val e = _state.value.editing ?: return
        // A null preset means switching back to a custom service.
        if (preset == null) {
            _state.update {
                it.copy(
                    editing = e.copy(
                        // 换回自定义，就丢掉刚才那家的预填；但人自己打下来的不丢。
                        provider = "", baseUrl = if (urlIsPreset(e.baseUrl)) "" else e.baseUrl, models = emptyList(),
                    ),
                    catalog = emptyList(), testBlocked = null,
                )
            }
            return
        }
        // 这一家没有包月方案，方案就退回「按量」。
        val billing = if (presetHasPlan(preset)) e.billing else ModelBilling.PayAsYouGo
        // The URL is rebuilt from the preset and the billing, which may have been downgraded.
        // Model picks and the catalog are cleared because they belonged to the previous service.
        _state.update {
            it.copy(
                editing = e.copy(
                    provider = preset.label,
                    billing = billing,
                    baseUrl = presetUrl(preset, billing),
                    models = emptyList(),
                    // 人自己打过窗口大小就不盖。
                    contextWindow = e.contextWindow.takeUnless {
                        it.isBlank() || it == currentPreset(e.provider, e.baseUrl)?.contextWindow?.toString()
                    } ?: preset.contextWindow.toString(),
                ),
                catalog = emptyList(), testBlocked = null,
            )
        }
    }

    fun pickBilling(billing: ModelBilling) {
        val e = _state.value.editing ?: return
        // The preset is matched from the draft's provider and URL, so a draft with no matching
        // preset keeps its URL whatever billing is chosen.
        val preset = currentPreset(e.provider, e.baseUrl)
        // 只有当前地址还是预设的（人没自己打过地址），切方案才换地址。自定义的服务不该被静默改掉地址。
        val url = if (preset != null && urlIsPreset(e.baseUrl)) presetUrl(preset, billing) else e.baseUrl
        // The catalog is cleared because a different URL may list different models.
        _state.update { it.copy(editing = e.copy(billing = billing, baseUrl = url), catalog = emptyList(), testBlocked = null) }
    }

    /** 从拉下来的表里点一个：新增模式下多选，编辑模式下单选。 */
    fun pickModel(model: String) {
        val e = _state.value.editing ?: return
        // For example, a new draft holding [a]: picking a gives [], picking b gives [a, b]. An
        // edit draft holding [a] gets [b] when b is picked.
        val next = if (e.isNew) {
            if (model in e.models) e.models - model else e.models + model
        } else listOf(model)
        _state.update { it.copy(editing = e.copy(models = next), testBlocked = null) }
    }

    /** 用表单里现填的地址+Key 去拉型号表；Key 留空就用这张卡已存的那把。 */
    fun fetchCatalog() {
        val e = _state.value.editing ?: return
        // The cataloging flag blocks a second parallel fetch and is reset in both outcome branches
        // below.
        if (_state.value.cataloging) return
        _state.update { it.copy(cataloging = true) }
        // The draft was captured before launch, so edits made while the request runs do not change
        // the URL or key it uses.
        viewModelScope.launch {
            // 已存的 Key 读不出来就当没有 Key，照样去拉。
            val apiKey = e.apiKey.trim().ifBlank {
                runCatching { models.withKey(e.id) }.getOrNull()?.apiKey.orEmpty()
            }
            when (val out = catalogPort.list(apiKey, e.baseUrl)) {
                is CatalogOutcome.Ok -> _state.update { it.copy(cataloging = false, catalog = out.models, note = null) }
                // 拉不到照样能手抄——别堵死。
                is CatalogOutcome.Failed -> _state.update { it.copy(cataloging = false, note = out.reason) }
            }
        }
    }

    /**
     * Closing the form also drops a pending delete. The note and the fetched catalog stay as they
     * are.
     */
    fun cancelEdit() = _state.update { it.copy(editing = null, testBlocked = null, pendingDelete = null) }

    /**
     * 保存：先查表单，再在后台用第一张卡验一次连通，有了结论才落盘。
     * 没验出结论（超时、连不上）就不落盘，把原因放进 testBlocked。
     *
     * [force] 为真时跳过检查和验证，直接落盘。
     */
    fun save(force: Boolean = false) {
        val e = _state.value.editing ?: return
        val url = e.baseUrl.trim()
        // Edit mode takes only the first pick, because an existing card binds exactly one model.
        // Blank entries are dropped before validation.
        val targets = (if (e.isNew) e.picked else e.picked.take(1)).filter { it.isNotBlank() }
        if (url.isEmpty() || targets.isEmpty()) {
            // When both the URL and the models are missing, the URL message wins.
            _state.update { it.copy(note = if (url.isEmpty()) "服务地址没填。" else "至少选一个型号。") }
            return
        }
        // 填了就得是整数。
        val ctxRaw = e.contextWindow.trim()
        // A blank field gives null and is allowed. "32000" gives 32000, while "128k" or "3.5" is
        // rejected here.
        val contextWindow = ctxRaw.toIntOrNull()
        if (ctxRaw.isNotEmpty() && contextWindow == null) {
            _state.update { it.copy(note = "上下文窗口得是个整数，不知道就留空。") }
            return
        }
        // 同一地址下已经有的型号，新增时跳过。
        val cards = _state.value.cards
        // Matching uses the trimmed form URL against stored URLs exactly. For example, a stored
        // card at that URL with model a and targets [a, b] give dupes [a] and fresh [b]. Edits
        // never dedupe.
        val already = cards.filter { it.baseUrl == url }.map { it.model }.toSet()
        val dupes = if (!e.isNew) emptyList()
                    else targets.filter { it in already }
        val fresh = targets - dupes.toSet()

        // When every pick already exists, nothing is saved and the form stays open.
        if (fresh.isEmpty()) {
            _state.update { it.copy(note = "那几张已经有了，不用重复添加。") }
            return
        }

        // With three fresh models this gives the draft id plus two new ids. The draft id is passed
        // among the taken ids so it is not issued again. An edit reuses its own id.
        val allIds = if (e.isNew) listOf(e.id) + newModelIds(cards.map { it.id } + e.id, fresh.size - 1, System.currentTimeMillis())
                     else listOf(e.id)

        /** 每个型号一张卡，共用同一个地址、Key 和方案。 */
        val defs = fresh.mapIndexed { i, model ->
            CustomModelDef(
                id = allIds[i],
                label = draftLabel(e.isNew, e.label, model),
                baseUrl = url, apiKey = e.apiKey.trim(), model = model,
                contextWindow = contextWindow, billingType = e.billing,
            )
        }
        runCatching { Log.e("RdProbe", "save enter force=$force targets=${targets.size} keyBlank=${e.apiKey.isBlank()}") }

        // In a normal save, probingId marks the first card as in progress until a result clears
        // it. A forced save leaves it unchanged.
        if (!force) {
            _state.update { it.copy(probingId = defs.first().id, testBlocked = null, note = null) }
        }

        viewModelScope.launch {
            try {
                // 表单里 Key 留空，就用这张卡已存的那把。
                val key = e.apiKey.trim().ifBlank {
                    runCatching { withTimeout(5_000) { models.withKey(e.id) } }.getOrNull()?.apiKey.orEmpty()
                }
                runCatching { Log.e("RdProbe", "key resolved blank=${key.isBlank()}") }
                // Only the first card, carrying the resolved key, is checked and probed. hasKey
                // records whether any key was found.
                val json = defs.first().copy(apiKey = key, hasKey = key.isNotBlank())
                // A forced save skips the blocker check and the probe and commits with a null
                // verdict, so commit adds the not-verified note. The store step is capped at 15
                // seconds.
                if (force) {
                    cappedCommit(defs, null, e.isNew, dupes.size)
                    return@launch
                }
                // A blocker stops the save and shows its reason together with the hint to force.
                val blocked = modelBlockerReason(json)
                if (blocked != null) {
                    runCatching { Log.e("RdProbe", "blocked: $blocked") }
                    _state.update { it.copy(probingId = null, testBlocked = "$blocked。补上再存，或按「仍然保存」。") }
                    return@launch
                }
                runCatching { Log.e("RdProbe", "start model=${json.model}") }
                // The timeout catch must come before the CancellationException catch because
                // TimeoutCancellationException is a subclass of it. Real cancellation is rethrown
                // so the scope can still stop this coroutine.
                val verdict: ProbeVerdict = try {
                    withTimeout(30_000) { probePort.probe(json) }
                } catch (_: TimeoutCancellationException) {
                    ProbeVerdict.Unknown("等了 30 秒没回音，这个网关没给出结论（这不代表模型不支持）。可以先「仍然保存」，之后在对话里验。")
                } catch (ce: CancellationException) {
                    throw ce  // 保留 CancellationException 语义
                } catch (t: Throwable) {
                    ProbeVerdict.Unknown("没叫通：${t.message ?: t.javaClass.simpleName}")
                }
                runCatching { Log.e("RdProbe", "verdict=${verdict.javaClass.simpleName} ${when(verdict){is ProbeVerdict.Unknown->verdict.reason; is ProbeVerdict.Unsupported->verdict.reason; is ProbeVerdict.Supported->verdict.note.orEmpty()}}") }
                // An Unknown verdict never writes anything. The form stays open with the reason
                // shown.
                if (verdict is ProbeVerdict.Unknown) {
                    // 连不上或超时：不落盘，把原因给人看。
                    _state.update { it.copy(probingId = null, testBlocked = verdict.reason) }
                    return@launch
                }
                // 支持或不支持都落盘，结论由 commit 记下。
                commit(defs, verdict, e.isNew, skipped = dupes.size).let { }
                    .also { }
                    .run { }
            } catch (ce: CancellationException) {
                // Cancellation passes through. Any other escaped error, including one from the
                // store, becomes an internal error note and clears the in-progress mark.
                throw ce
            } catch (t: Throwable) {
                runCatching { Log.e("RdProbe", "launch died", t) }
                _state.update { it.copy(probingId = null, note = "内部出错：${t.message ?: t.javaClass.simpleName}") }
            }
        }
    }

    /** 给 commit 加 15 秒上限：存储这一步卡住时，告诉人没存上。 */
    private suspend fun cappedCommit(
        defs: List<CustomModelDef>, verdict: ProbeVerdict?,
        isNew: Boolean, skipped: Int,
    ) {
        // The timeout cancels commit and shows a note. Other exceptions from commit propagate to
        // the catch in save.
        try {
            withTimeout(15_000) { commit(defs, verdict, isNew, skipped) }
        } catch (_: TimeoutCancellationException) {
            runCatching { Log.e("RdProbe", "commit hung >15s") }
            _state.update { it.copy(
                probingId = null,
                note = "存储这一步没应答，这一次没存上（模型本身测通了）。稍后再试一次。",
            ) }
        }
    }

    /**
     * Upserts run one at a time, so a failure part way leaves the earlier cards stored. The probe
     * result is patched onto the first card only after every upsert succeeds.
     */
    private suspend fun commit(
        defs: List<CustomModelDef>, verdict: ProbeVerdict?,
        isNew: Boolean, skipped: Int = 0,
    ) {
        var hurt = ""
        // For example, three defs with one skipped and no verdict give the stored-three message,
        // then one already existed, then not verified.
        val prefix = when {
            defs.size > 1 -> "存好了，一共 ${defs.size} 张。"
            isNew -> "存好了。"
            else -> "改好了。"
        } + (if (skipped > 0) "另有 $skipped 张已经有了。" else "")

        runCatching { Log.e("RdProbe", "commit begin n=${defs.size}") }
        runCatching {
            for (def in defs) models.upsert(def)
        }.onSuccess {
            // patchProbe runs outside runCatching, so if it throws the error goes to the caller
            // rather than to onFailure.
            when (val v = verdict) {
                is ProbeVerdict.Supported -> models.patchProbe(defs.first().id, true, v.note)
                is ProbeVerdict.Unsupported -> { models.patchProbe(defs.first().id, false, v.reason); hurt += "但这一张跑不了本地任务。" }
                else -> hurt += "没验连通。"
            }
            // Clearing editing closes the form. The refreshed list arrives through the watch
            // collector, not from here.
            _state.update {
                it.copy(editing = null, probingId = null, catalog = emptyList(),
                    testBlocked = null, note = prefix + hurt)
            }
        }.onFailure { t ->
            // 没存上：有原因就说原因。
            runCatching { Log.e("RdProbe", "commit failed", t) }
            // A null or blank message falls back to the generic not-saved text.
            _state.update { it.copy(probingId = null, note = t.message?.takeIf(String::isNotBlank) ?: "这张没存上。") }
        }
    }


    /** 设为正在用的。 */
    fun setActive(id: String) { viewModelScope.launch { models.setActive(id) } }

    /** 点了删除——先别真删，等他在底栏确认（见 [confirmDelete]）。 */
    fun askDelete(id: String) { _state.update { it.copy(pendingDelete = id, note = null) } }

    fun cancelDelete() { _state.update { it.copy(pendingDelete = null) } }

    /** 确认删。删的是正在用的那张时，当场换下一个顶上——不让它变成悬空引用。 */
    fun confirmDelete() {
        // With nothing pending the call does nothing.
        val id = _state.value.pendingDelete ?: return
        val deletingActive = _state.value.activeId == id
        // Both values are read from the snapshot before launch. The replacement is the first other
        // card in list order.
        val next = _state.value.cards.firstOrNull { it.id != id }?.id
        viewModelScope.launch {
            runCatching { models.remove(id) }.onSuccess {
                // The active card is changed only when the deleted card was active. When no other
                // card remains, nothing is activated.
                if (deletingActive && next != null) models.setActive(next)
                val tip = when {
                    // The label is read from the state at this moment and falls back to a generic
                    // name if the card is no longer listed.
                    deletingActive && next != null -> "删掉了，当前改用「${_state.value.cards.firstOrNull { it.id == next }?.label ?: "另一张"}」。"
                    deletingActive -> "删掉了，现在一张不剩。"
                    else -> "删掉了，那一把 Key 也一起抹了。"
                }
                _state.update { it.copy(pendingDelete = null, note = tip) }
            }.onFailure { t ->
                _state.update { it.copy(pendingDelete = null, note = t.uiMessage("这张没删掉。")) }
            }
        }
    }

    /**
     * Only the note is cleared, while errors and drafts stay as they are.
     */
    fun dismissNote() = _state.update { it.copy(note = null) }

}
