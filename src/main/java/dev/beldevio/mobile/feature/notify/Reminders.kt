/*
 * Keeps the reminder book on disk and AlarmManager in step for each ReminderRow. Every entry point
 * goes through storeOf, so all callers share one ReminderStore per file path. shots expands a row
 * into its main alarm plus an optional advance alarm, and pending turns each shot into a broadcast
 * PendingIntent identified by its request code and data URI. add arms before writing and cancel
 * disarms before removing, and each undoes its first step if the second fails. onFired and snooze
 * handle alarms already delivered, and recoverAfterBoot rebuilds alarms from the book after a
 * restart.
 */
package dev.beldevio.mobile.feature.notify

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import dev.beldevio.mobile.agent.Recovery
import dev.beldevio.mobile.agent.ReminderRow
import dev.beldevio.mobile.agent.absoluteClock
import dev.beldevio.mobile.agent.missedSummary
import dev.beldevio.mobile.agent.planRecovery
import dev.beldevio.mobile.agent.reminderAdvanceId
import dev.beldevio.mobile.agent.reminderAlarmId
import dev.beldevio.mobile.agent.snoozedRow
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.data.store.ReminderStore
import java.io.File
import java.time.ZoneId

/**
 * 提醒的「标准操作」：落账 + 在 AlarmManager 里定 / 撤 / 重启后补定。
 * 落账与闹钟成对处理（见 [add] 回滚）。
 */
object Reminders {

    /** 提醒落盘的文件名；持久化数据的键，定死别改。 */
    private const val FILE_NAME = "reminders.json"

    // 按文件绝对路径缓存的存储，同一文件只开一份
    private val stores = HashMap<String, ReminderStore>()

    /** 取 filesDir 下提醒文件对应的存储；同一路径共用缓存里的同一份对象。 */
    fun storeOf(context: Context): ReminderStore {
        // The lock covers getOrPut, so two threads asking at once cannot each build a
        // ReminderStore for the same file.
        synchronized(stores) {
            // applicationContext is used, so the path and the cached store do not depend on which
            // component called.
            val file = File(context.applicationContext.filesDir, FILE_NAME)
            return stores.getOrPut(file.absolutePath) { ReminderStore(file) }
        }
    }

    /**
     * The zone is looked up on each use rather than cached.
     */
    private fun zone(): ZoneId = ZoneId.systemDefault()

    /** 一次读盘的结果：活着的提醒 + 跳过的条数 + 文件读不了的标记（见 [ReminderStore.LoadOutcome]）。 */
    data class Book(
        val rows: List<ReminderRow>,
        val skipped: Int,
        val unreadable: Boolean,
    )

    /** 读账本：连同跳过条数与坏文件标记一起返回。 */
    fun read(context: Context): Book {
        val outcome = storeOf(context).load()
        return Book(outcome.rows, outcome.skipped, outcome.unreadable)
    }

    // 一枚闹钟：请求码、触发时刻、是否提前量预告。主闹钟用 reminderAlarmId，
    // 提前量（1..1440 分钟）另起一枚，用 reminderAdvanceId。
    private data class Shot(val requestCode: Int, val fireMillis: Long, val advance: Boolean)

    /**
     * With atMillis at 10:00 and advanceMinutes 15, this yields a 10:00 main shot and a 9:45
     * advance shot (10:00 minus 15 × 60,000 ms). With advanceMinutes null, 0 or above 1440, it
     * yields only the main shot.
     */
    private fun shots(row: ReminderRow): List<Shot> {
        val out = mutableListOf(Shot(reminderAlarmId(row), row.atMillis, false))
        val adv = row.advanceMinutes?.takeIf { it in 1..1440 }
        /**
         * The Long literal makes the product Long; at 1440 minutes it is 86,400,000 ms.
         */
        if (adv != null) out += Shot(reminderAdvanceId(row), row.atMillis - adv * 60_000L, true)
        return out
    }

    /** 把 [row] 的各枚闹钟交给 AlarmManager——`setAndAllowWhileIdle`：深度休眠时也允许触发，
     * 不需要精确闹钟权限。任一枚失败整组算定失败。 */
    fun arm(context: Context, row: ReminderRow): Boolean {
        // A missing AlarmManager counts as a failed arm, so add will not write the row.
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        return try {
            for (shot in shots(row)) {
                val op = pending(context, row, shot)
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, shot.fireMillis, op)
            }
            true
        } catch (e: Throwable) {
            FrameLog.note("补定提醒失败：" + e.javaClass.simpleName)
            false
        }
    }

    /** 把该行的各枚闹钟都撤了（见 [shots]——这里按号、不要求落过账），绝不抛。 */
    fun disarm(context: Context, row: ReminderRow) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        for (shot in shots(row)) {
            // Each cancel is wrapped on its own, so one failing shot does not stop the other from
            // being cancelled. A PendingIntent rebuilt the same way matches the one set in arm.
            runCatching { am.cancel(pending(context, row, shot)) }
        }
    }

    /** 加提醒：先定闹钟、再落账；定闹钟失败就不落账，落账失败就把刚定的闹钟撤掉。 */
    fun add(context: Context, row: ReminderRow): ReminderRow? {
        // Arming first means a failed write can be undone with disarm. A failed arm leaves nothing
        // to roll back.
        if (!arm(context, row)) return null
        val stored = storeOf(context).upsert(row)
        if (!stored) {
            disarm(context, row)
            FrameLog.note("提醒落账失败，已把刚定出去的那条撤回")
            return null
        }
        return row
    }

    /** 撤提醒（主闹钟与提前量两枚全撤）：先撤闹钟、再删账；删账失败就把闹钟原样重定回去，
     * 免得账上还在、闹钟已经没了。false=账没动过，调用方别报「已取消」。 */
    fun cancel(context: Context, row: ReminderRow): Boolean {
        disarm(context, row)
        // The book is keyed by reminderAlarmId, which is the same number the main shot uses as its
        // request code.
        val removed = storeOf(context).remove(reminderAlarmId(row)) != null
        if (!removed) arm(context, row)
        return removed
    }

    /** 闹钟触发：提前预告不动账；准点那记删掉这一行。 */
    fun onFired(context: Context, id: Int, advance: Boolean) {
        // Advance shots leave the row in place, so the main shot still finds it here when it
        // fires.
        if (advance) return
        val store = storeOf(context)
        // An id that is not in the book is ignored, and no alarm is cancelled for it.
        val row = store.all().firstOrNull { reminderAlarmId(it) == id } ?: return
        // 响过就删（one-shot），同时撤掉这一行剩下的闹钟
        store.remove(id)
        disarm(context, row)
    }

    /** 「稍后」：按原 id 找到那一行，用 [snoozedRow] 推后 [minutes] 分钟；找不到就用 [title]
     * 新建一行。最后走 [add] 定闹钟并落账。 */
    fun snooze(context: Context, id: Int, title: String, minutes: Int): ReminderRow? {
        // Non-positive ids and blank titles are refused before any lookup.
        if (id <= 0 || title.isBlank()) return null
        val now = System.currentTimeMillis()
        val base = storeOf(context).all().firstOrNull { reminderAlarmId(it) == id }
        // With no stored row, minutes 10 gives a row that fires at now + 600,000 ms.
        val row = base?.let { snoozedRow(it, now, minutes) }
            ?: ReminderRow(
                id,
                title,
                now + minutes * 60_000L,
                null,
                now,
            )
        // Going through add arms the snoozed row before it is written. If arming fails, the stored
        // row is left untouched.
        return add(context, row)
    }

    /** 开机后补定：把账本交给 [planRecovery] 算出要重定的与已错过的；重定 reArm 里的各行，
     * 账本只留 reArm，错过的记日志并走通知栏补报。返回算出的 [Recovery]。 */
    fun recoverAfterBoot(context: Context): Recovery {
        val store = storeOf(context)
        val plan = planRecovery(store.all(), System.currentTimeMillis())
        // count calls arm for every row, so one refusal does not stop the rest.
        val armed = plan.reArm.count { arm(context, it) }
        if (armed != plan.reArm.size) {
            FrameLog.note("开机补定有 ${plan.reArm.size - armed} 条没定回去（AlarmManager 拒了）")
        }
        // 写回整份 reArm、不看定没定成：错过的那些不再留在账上
        store.replaceAll(plan.reArm)
        if (plan.missed.isNotEmpty()) {
            FrameLog.note("重启期间错过 ${plan.missed.size} 条提醒：${missedSummary(plan.missed, zone())}")
            notifyMissed(context, plan.missed)
        }
        return plan
    }

    /** 错过的提醒逐条走通知栏补报；标题为空时用占位文字。 */
    private fun notifyMissed(context: Context, missed: List<ReminderRow>) {
        for (row in missed) {
            // Each missed row is posted under its own reminderAlarmId.
            Notifier.postReminder(
                context,
                reminderAlarmId(row),
                "错过的提醒：" + row.title.ifBlank { "没写事情" },
                absoluteClock(row.atMillis, zone()) + " 那一条。中间手机重启过，这一条没响。",
            )
        }
    }

    private fun pending(context: Context, row: ReminderRow, shot: Shot): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = "dev.beldevio.mobile.action.REMINDER"
            // The '-adv' suffix makes the data URI differ between main and advance shots.
            // PendingIntent matching looks at the data but not the extras.
            data = Uri.parse("rbreminder://${reminderAlarmId(row)}" + if (shot.advance) "-adv" else "")
            putExtra("reminder_id", reminderAlarmId(row))
            putExtra("reminder_advance", shot.advance)
            putExtra("reminder_title", row.title)
            // reminder_at carries the shot's own firing time, so an advance shot reports its
            // earlier time rather than atMillis.
            putExtra("reminder_at", absoluteClock(shot.fireMillis, zone()))
        }
        // UPDATE_CURRENT：同请求码的旧 extras 被覆盖；IMMUTABLE：别人改不了这个 intent
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // An equal intent with the same request code returns the existing PendingIntent. This is
        // how disarm reaches what arm set.
        return PendingIntent.getBroadcast(context, shot.requestCode, intent, flags)
    }
}
