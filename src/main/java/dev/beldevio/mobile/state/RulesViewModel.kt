/*
 * Keeps the rule screen's state in one StateFlow and runs create, toggle and delete against the
 * Rules store. Each action writes through Rules first, then calls refresh so the rows come from a
 * fresh read, and only then sets note from the receipt. A receipt's ok says whether the store
 * changed; armed says whether the timed trigger was set or withdrawn.
 */
package dev.beldevio.mobile.state

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import dev.beldevio.mobile.agent.RuleDraft
import dev.beldevio.mobile.agent.RuleForm
import dev.beldevio.mobile.agent.draftRule
import dev.beldevio.mobile.agent.nextRuleId
import dev.beldevio.mobile.agent.ruleLabel
import dev.beldevio.mobile.feature.automations.Rules
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 自动规则的状态与动作：列出已定义的规则，开/关、删除、新建。
 * 每条操作都看存账和定时的回执，把结果写进 note。
 */
class RulesViewModel(app: Application) : AndroidViewModel(app) {

    private val _state = MutableStateFlow(RulesUiState())
    val state: StateFlow<RulesUiState> = _state.asStateFlow()

    init {
        refresh()
    }

    /** 再读一遍账。开关 / 删除 / 新建之后都把列表重画一遍。 */
    fun refresh() {
        val book = Rules.read(getApplication<Application>() as Context)
        val rows = ruleRows(book.rules, now = System.currentTimeMillis())
        // copy leaves note as it is, so a refresh never clears a message; the actions overwrite it
        // afterwards.
        _state.value = _state.value.copy(rows = rows, skipped = book.skipped, unreadable = book.unreadable)
    }

    fun create(form: RuleForm) {
        val ctx = getApplication<Application>()
        val draft = draftRule(form)
        if (draft is RuleDraft.Bad) {
            _state.value = _state.value.copy(note = draft.hint)
            return
        }
        val rule = (draft as RuleDraft.Ok).rule
        val now = System.currentTimeMillis()
        // The new id is picked from the stored ids and the current time; a null id is reported as
        // the store being full, and nothing is saved.
        val id = nextRuleId(Rules.read(ctx).rules.map { it.id }, now)
        if (id == null) {
            _state.value = _state.value.copy(note = "这里挂的规则已经满了（两千条以上），建不进去。")
            return
        }
        val saved = rule.copy(id = id, createdAtMillis = now)
        val r = Rules.save(ctx, saved)
        // Reread even when the save failed, so the list shows only what the store really holds.
        refresh()
        val note = when {
            !r.ok -> "这条没落到账上（写不进去），所以列表里那几条还是原来那些。"
            !r.armed -> "已建好，号 $id，但到点那一发没定出去（系统拒了）：" +
                "在开关那一颗上关一下再开就能补定。"
            else -> "已建好：号 $id · ${ruleLabel(saved)}"
        }
        _state.value = _state.value.copy(note = note)
    }

    fun toggle(id: Int, on: Boolean) {
        val ctx = getApplication<Application>()
        val r = Rules.setEnabled(ctx, id, on)
        refresh()
        val note = when {
            !r.ok -> "那条已经不在账上了，开关按不动。下拉刷新一下就能看到现在真有的几条。"
            // A failed schedule is reported only when turning on; turning off with armed false
            // falls through to null.
            on && !r.armed -> "已打开，但到点那一发没定出去（系统拒了），今天它不会响。"
            else -> null
        }
        // A null note also clears any message left by an earlier action.
        _state.value = _state.value.copy(note = note)
    }

    fun remove(id: Int) {
        val ctx = getApplication<Application>()
        val r = Rules.remove(ctx, id)
        refresh()
        val note = when {
            !r.ok -> "那条已经不在账上了（可能刚被删过）。"
            !r.armed -> "已删掉，号 $id；但到点那一发没撤干净，它响了会自己发现这条已经不在、然后自己收。"
            else -> "已删掉：号 $id，到点那一发也一并撤了。"
        }
        _state.value = _state.value.copy(note = note)
    }

    fun dismissNote() {
        _state.value = _state.value.copy(note = null)
    }
}
