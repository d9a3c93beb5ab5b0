/*
 * Rules sits between the rule store, the alarm manager and the automation runner. Every write goes
 * through a single RuleStore per file path. After a write succeeds, the rule's alarm is armed or
 * cancelled to match its trigger and enabled flag, and the two outcomes are reported as a Change.
 * Time rules get a one-shot inexact alarm for their next daily minute, so reArmAfterFire schedules
 * the following one and recoverAfterBoot rebuilds them all. Events go through onEvent, which
 * selects rules, stamps their firing time and saves it before running them.
 */
package dev.beldevio.mobile.feature.automations

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import dev.beldevio.mobile.agent.AutoEvent
import dev.beldevio.mobile.agent.Rule
import dev.beldevio.mobile.agent.TriggerKind
import dev.beldevio.mobile.agent.cooldownLeftMillis
import dev.beldevio.mobile.agent.markFired
import dev.beldevio.mobile.agent.nextDailyMillis
import dev.beldevio.mobile.agent.pickFired
import dev.beldevio.mobile.agent.ruleAlarmId
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.data.agent.AutoRun
import dev.beldevio.mobile.data.store.RuleStore
import java.io.File

/**
 * 自动化规则：读、写、定时闹钟，以及事件触发。
 */
object Rules {

    /**
     * 读到的一册规则 + 丢弃的条数 + 读本身有没有失败。
     */
    data class Book(val rules: List<Rule>, val skipped: Int, val unreadable: Boolean)

    /**
     * 一次写盘的结果：[ok] 说规则落盘没有，[armed] 说闹钟挂上 / 摘掉成没成。
     */
    data class Change(val ok: Boolean, val armed: Boolean) {
        /** 规则落盘了且闹钟也办成了。 */
        val done: Boolean get() = ok && armed
    }

    private const val FILE_NAME = "rules.json"

    /**
     * Cache keyed by absolute file path and guarded by its own monitor, so every caller shares one
     * store instance per file.
     */
    private val stores = HashMap<String, RuleStore>()

    /** 每条路径只用一个 [RuleStore] 实例。 */
    fun storeOf(context: Context): RuleStore {
        synchronized(stores) {
            // Using applicationContext means any Context resolves to the same path and therefore
            // the same cache key.
            val file = File(context.applicationContext.filesDir, FILE_NAME)
            return stores.getOrPut(file.absolutePath) { RuleStore(file) }
        }
    }

    fun read(context: Context): Book = storeOf(context).load()
        .let { Book(it.rules, it.skipped, it.unreadable) }

    /** 按 id 找一条规则。 */
    fun find(context: Context, id: Int): Rule? = read(context).rules.find { it.id == id }

    /**
     * 增或改一条规则；落盘成功后按规则状态挂上或摘掉闹钟。
     */
    fun save(context: Context, rule: Rule): Change {
        // When the store write fails the alarm is not touched, so the previous alarm state stays
        // as it was.
        if (!storeOf(context).upsert(rule)) return Change(ok = false, armed = false)
        return Change(ok = true, armed = armOrDisarm(context, rule))
    }

    /**
     * 开 / 关一条规则，并按新状态挂上或摘掉它的闹钟。
     */
    fun setEnabled(context: Context, id: Int, enabled: Boolean): Change {
        // A null from the store means nothing changed, so the alarms are left alone.
        val rule = storeOf(context).setEnabled(id, enabled) ?: return Change(ok = false, armed = false)
        return Change(ok = true, armed = armOrDisarm(context, rule))
    }

    fun remove(context: Context, id: Int): Change {
        // The removed rule is returned by the store, and its id is what locates the alarm to
        // cancel.
        val rule = storeOf(context).remove(id) ?: return Change(ok = false, armed = false)
        // 规则删掉了，它的闹钟也一并摘掉。
        return Change(ok = true, armed = disarmTime(context, rule))
    }

    /** 按规则当前状态摆正闹钟：定时且开着就挂，否则一律摘掉。 */
    private fun armOrDisarm(context: Context, rule: Rule): Boolean =
        if (rule.trigger == TriggerKind.TIME && rule.enabled) armTime(context, rule)
        else disarmTime(context, rule)

    // ===== 定时 =====

    /**
     * 给一条定时规则挂非精确闹钟（[AlarmManager.setAndAllowWhileIdle]），到下一个
     * [Rule.minuteOfDay] 时刻响。没有时刻、拿不到 `AlarmManager` 或挂失败时返回 false。
     */
    fun armTime(context: Context, rule: Rule): Boolean {
        // A time rule without a minute is reported as not armed rather than scheduled at some
        // default.
        val minute = rule.minuteOfDay ?: return false
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        val at = nextDailyMillis(minute, System.currentTimeMillis())
        // The PendingIntent for a rule is equal each time, so setting it again replaces that
        // rule's earlier alarm instead of adding a second one.
        return runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending(context, rule.id)) }
            .onFailure {
                FrameLog.note("定规则「${rule.name}」的到点那一发没成：${it.javaClass.simpleName}")
            }
            .isSuccess
    }

    /**
     * 撤掉一条规则的闹钟，返回撤成没有。
     */
    fun disarmTime(context: Context, rule: Rule): Boolean {
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        // Cancel matches by PendingIntent equality, so rebuilding the same intent finds the alarm
        // armed earlier.
        return runCatching { am.cancel(pending(context, rule.id)) }.isSuccess
    }

    /**
     * 只凭 id 摘闹钟，不管成败。
     */
    fun disarmTimeById(context: Context, ruleId: Int) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        runCatching { am.cancel(pending(context, ruleId)) }
    }

    /**
     * 到点触发之后，规则仍开着且是定时的，就挂下一发。
     */
    fun reArmAfterFire(context: Context, rule: Rule) {
        if (rule.enabled && rule.trigger == TriggerKind.TIME) {
            armTime(context, rule)
        }
    }

    /**
     * 开机后把开着的定时规则重新挂上，返回这类规则的条数。
     */
    fun recoverAfterBoot(context: Context): Int {
        val timeRules = read(context).rules.filter { it.trigger == TriggerKind.TIME && it.enabled }
        val armedOk = timeRules.count { armTime(context, it) }
        if (armedOk != timeRules.size) {
            FrameLog.note("开机补定规则有 ${timeRules.size - armedOk} 条没定回去（AlarmManager 拒了）")
        }
        // Returns the number of candidates, not the number armed. For example, with 3 enabled time
        // rules and 1 rejected, it returns 3 and logs 1.
        return timeRules.size
    }

    /** 每条规则对应一个闹钟：request code 与 data 都由 [ruleAlarmId] 决定。 */
    private fun pending(context: Context, ruleId: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            ruleAlarmId(ruleId),
            Intent(context, RuleReceiver::class.java).apply {
                action = "dev.beldevio.mobile.action.RULE"
                // filterEquals 不看 extras，靠 data 区分不同规则的闹钟
                data = Uri.parse("rbrule://${ruleAlarmId(ruleId)}")
                // The raw rule id travels in the extras, while the data URI carries only the alarm
                // id.
                putExtra("rule_id", ruleId)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // ===== 事件 =====

    /**
     * 把一条事件递给规则：挑出该触发的，记下触发时间并写回，再逐条执行。
     * 返回这次触发了的规则。
     */
    fun onEvent(context: Context, event: AutoEvent): List<Rule> {
        val store = storeOf(context)
        val now = System.currentTimeMillis()

        // Rules are read once, so the picked rules and the merged write both come from the same
        // snapshot.
        val all = store.all()
        val picked = pickFired(all, event, now)
        if (picked.isEmpty()) return emptyList()
        val fired = picked.map { markFired(it, now) }
        val firedById = fired.associateBy { it.id }
        // Only fired rules are swapped in by id. For example, with rules 1, 2 and 3 where 2 fired,
        // the result is 1, stamped 2, 3.
        val merged = all.map { firedById[it.id] ?: it }
        if (!store.save(merged)) {
            FrameLog.note("规则冷却没落到账上：这一轮照样跑，但下一次同样的事件可能再跑一遍")
        }
        // Actions run after the firing time has been saved, and they still run if that save
        // failed.
        for (rule in fired) AutoRun.fire(context, rule, event)
        return fired
    }

    /** 一条规则还差多久才能再发。 */
    fun cooldownLeft(context: Context, rule: Rule): Long = cooldownLeftMillis(rule, System.currentTimeMillis())
}
