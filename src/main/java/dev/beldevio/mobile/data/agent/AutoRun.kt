/*
 * Carries out the action of an automatic rule that has matched. NOTIFY posts a system notification
 * at once. ASK runs the assistant once in the app scope and turns the result into a notification.
 * ASK runs share one busy flag, so only one runs at a time, and each run is capped by a timeout.
 * Every ASK path except a dropped event or a Stopped outcome ends in a notification under the
 * rule's alarm id.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context

import dev.beldevio.mobile.AppGraph
import dev.beldevio.mobile.BeldeVioApp
import dev.beldevio.mobile.agent.ActionKind
import dev.beldevio.mobile.agent.AgentOutcome
import dev.beldevio.mobile.agent.AutoEvent
import dev.beldevio.mobile.agent.Rule
import dev.beldevio.mobile.agent.autoNotifyBody
import dev.beldevio.mobile.agent.autoNotifyTitle
import dev.beldevio.mobile.agent.autoPrompt
import dev.beldevio.mobile.agent.ruleAlarmId
import dev.beldevio.mobile.agent.StopFlag
import dev.beldevio.mobile.core.FrameLog
import dev.beldevio.mobile.feature.notify.Notifier

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * 自动规则触发的执行端：把命中的规则"办了"。
 *
 *  - [ActionKind.NOTIFY] 不碰 agent，直接弹系统通知；
 *  - [ActionKind.ASK] 跑一趟 agent，额外护两道：
 *      1. 忙则丢弃：上一趟还没跑完就来新事件，新的直接掐掉，用
 *         [java.util.concurrent.atomic.AtomicBoolean] 抢锁，抢不到就打一行日志留痕。
 *      2. 硬超时：一趟最多跑 [RUN_TIMEOUT_MS]，超了就收场，把锁还回去。
 *  - 跑完后把结果喂回同一个通知（[Notifier.postRule] 用同一个 alarmId）。
 */
internal object AutoRun {
    /** 单次自动检查的硬上限。 */
    private const val RUN_TIMEOUT_MS = 90_000L

    /** 同一时刻只跑一个自动 ASK。 */
    internal val busy = AtomicBoolean(false)

    /**
     * 把这一条规则办成。用 applicationContext，不攥着传进来的 context。
     */
    fun fire(context: Context, rule: Rule, event: AutoEvent) {
        val app = context.applicationContext
        // Channels are ensured before branching, so both the NOTIFY post and any later ASK failure
        // post have a channel ready.
        Notifier.ensureChannels(app)
        when (rule.action) {
            ActionKind.NOTIFY ->
                Notifier.postRule(
                    context = app,
                    alarmId = ruleAlarmId(rule),
                    title = autoNotifyTitle(rule),
                    body = autoNotifyBody(rule),
                )
            ActionKind.ASK -> ask(app, rule, event)
        }
    }

    /**
     * 把 [rule] 对 [event] 的跑法办成。
     */
    private fun ask(app: Context, rule: Rule, event: AutoEvent) {
        // compareAndSet flips false to true atomically. An event that arrives while a run is in
        // flight sees true, fails the swap and is dropped, not queued.
        if (!busy.compareAndSet(false, true)) {
            FrameLog.note("自动规则「${rule.name}」让路：上一趟还没跑完，这一趟不排队（排过去那句话就过时了）")
            return
        }
        // The graph is only reachable when the application object is BeldeVioApp. If it is not,
        // no coroutine will start, so the flag must be released here by hand.
        val graph = (app as? BeldeVioApp)?.graph
        if (graph == null) {
            busy.set(false)
            FrameLog.note("自动规则拿不到助手装配，这一趟没跑")
            Notifier.postRule(
                context = app,
                alarmId = ruleAlarmId(rule),
                title = autoNotifyTitle(rule),
                body = "这台手机上助手没起来，这一趟自动检查没跑成。",
            )
            return
        }
        // ask returns right after launching. The finally clears the flag whether the run succeeds,
        // times out, throws or is cancelled.
        graph.appScope.launch {
            try {
                runAsk(app, graph, rule, event)
            } finally {
                busy.set(false)
            }
        }
    }

    private suspend fun runAsk(app: Context, graph: AppGraph, rule: Rule, event: AutoEvent) {
        val assistant = graph.assistant
        // 助手跑不了时给条说得通的话，不是默不作声。
        assistant.blocker()?.let { why ->
            Notifier.postRule(
                context = app,
                alarmId = ruleAlarmId(rule),
                title = autoNotifyTitle(rule),
                body = "跑不了这一趟自动检查：$why",
            )
            // Returning here skips the run, and the caller's finally still releases the busy flag.
            return
        }
        val prompt = autoPrompt(rule, event)
        val outcome = try {
            // RUN_TIMEOUT_MS is 90,000 ms, so 90 s. On expiry withTimeout cancels the ask call and
            // throws TimeoutCancellationException. That catch must come before the Throwable
            // catch, which would otherwise take it.
            withTimeout(RUN_TIMEOUT_MS) {
                // confirm always returns false, so any step that asks for confirmation is refused.
                // The StopFlag is fresh and never set here, and onEvent ignores progress.
                graph.assistant.ask(
                    text = prompt,
                    history = emptyList(),
                    stop = StopFlag(),
                    confirm = { _, _ -> false },
                    onEvent = {},
                    true,
                )
            }
        } catch (t: TimeoutCancellationException) {
            // 超时：多半卡在一个系统安全框上了点它不出来。
            FrameLog.note("自动规则「${rule.name}」这一趟超了 ${RUN_TIMEOUT_MS / 1000} 秒")
            Notifier.postRule(
                context = app,
                alarmId = ruleAlarmId(rule),
                title = autoNotifyTitle(rule),
                body = "这一趟自动检查没跑完（太久没结果，多半是有一步在等一个此刻叫不出来的授权框）。" +
                    "在 App 里手动让它做一次，把那个框点掉，之后自动这一头就通了。",
            )
            return
        } catch (t: Throwable) {
            FrameLog.note("自动规则「${rule.name}」跑挂了：${t.javaClass.simpleName}")
            Notifier.postRule(
                context = app,
                alarmId = ruleAlarmId(rule),
                title = autoNotifyTitle(rule),
                body = "这一趟自动检查没跑成（${t.javaClass.simpleName}），在 App 里手动试一次看看。",
            )
            return
        }
        // Done and Aborted put the assistant's own text in the notification body. Stopped only
        // writes a log line.
        when (outcome) {
            is AgentOutcome.Done ->
                Notifier.postRule(app, ruleAlarmId(rule), autoNotifyTitle(rule), outcome.text)
            is AgentOutcome.Aborted ->
                Notifier.postRule(app, ruleAlarmId(rule), autoNotifyTitle(rule), outcome.message)
            is AgentOutcome.Stopped ->
                FrameLog.note("自动规则「${rule.name}」被中断，不发通知")
        }
    }
}
