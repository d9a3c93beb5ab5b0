/*
 * Exposes a local agent tool that reads text aloud through the phone's system TTS. run hands the
 * raw text and speed arguments to planSpeak, which returns one of three plans. A Bad plan becomes
 * a failed result carrying its hint. A Stop plan halts Speech. A Say plan goes to Speech.speak
 * with the planned text and speed. Every Speech outcome is turned into a ToolResult whose message
 * tells the model what happened and what to tell the user next.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.SpeakPlan
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.planSpeak
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import dev.beldevio.mobile.feature.voice.Speech
import kotlinx.serialization.json.JsonObject

/**
 * speak_out：把一段文字用这台手机的系统 TTS 读出来（开车 / 做饭 / 不方便看屏）。
 *
 * 有一条要当心的语义：TTS「开始合成」成功 ≠ 用户听到了。
 * 媒体音量 0、或者蓝牙把声音顶给了一副没戴的耳机，这边一律算成功。所以返回里
 * 直说「正在念」，诚实交给用户。
 */
class SpeakOut(private val context: Context) : LocalTool {
    override val name = "speak_out"
    override val title = "念出来"
    /**
     * This text is all the model learns about the arguments, so the 1000-character cap, the 「停止」
     * keyword and percent-style speed must stay in step with what planSpeak accepts.
     */
    override val description = "用这台手机的语音引擎把一段文字念出声（开车、做饭、不方便看屏的时候）。" +
        "text 放要念的原文，一次最多 1000 字——超了会被拦下，**不许截半截念出去**" +
        "（他会以为那就是全部）；要让它闭嘴就把 text 填成「停止」。" +
        "speed 是百分比：100 正常、80 慢一点、130 快一点（不是 1.5 那种倍数）。" +
        "只在用户说要念、要听的时候用，不要主动拿它去读私信或者刚查到的验证码。" +
        "要说清一句代价：这段文字会交给系统那台语音引擎（不是我们的服务器，但也多半不在手机上算）。"

    override val policy = ToolPolicy.DIRECT
    override fun params() = props(
        "text" to stringProp("要念出来的原文；填「停止」就是让它闭嘴"),
        "speed" to intProp("语速百分比：100 正常，可省略"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        val said = planSpeak(args.str("text"), args.int("speed"))
        return when (said) {
            is SpeakPlan.Bad -> ToolResult.Failed(said.hint)
            SpeakPlan.Stop -> {
                Speech.stop()
                // Stop always reports success, since Speech.stop is called whether or not anything
                // was playing.
                ToolResult.Done("已经不念了（这会儿没在念也一样）。要再念一句说一声。")
            }
            is SpeakPlan.Say -> when (val sent = Speech.speak(context, said.text, said.speed)) {
                Speech.Outcome.Spoken ->
                    // 不敢说「听见了」—— 听没听见这边看不到
                    ToolResult.Done("已经开始念了：${said.said}。这一格看不见有没有真的出声——媒体音量是 0、" +
                        "或者声音被蓝牙接到没戴的耳机上，这边照样算成功。所以只能说「正在念」，" +
                        "**用户说没听见就是没成**：让他按音量键看一眼，或者先 volume_set 把媒体音量拉起来再念一次。")
                is Speech.Outcome.NoEngine -> ToolResult.Failed(sent.why)
                is Speech.Outcome.NoVoice -> ToolResult.Failed(
                    "这台手机上的语音引擎没有「${sent.lang}」这门语言的语音数据，念不了。" +
                        "让用户到系统设置 › 语言和输入法 › 语音输出那一页把中文语音数据下下来，" +
                        "或者换个引擎；不要拿英文音色去念中文（那种声音没人听得懂）。")
            }
        }
    }
}
