/*
 * Sets one system audio stream through AudioManager. The stream argument is resolved to an
 * AudioStream and mapped to a platform stream type, and the current and maximum levels are read.
 * planVolume then turns percent or step into a target level or a failure hint. After
 * setStreamVolume the level is read again, and the reply reports that measured level. If it
 * differs from the target, the reply goes through notSettled instead.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.media.AudioManager
import dev.beldevio.mobile.agent.AudioStream
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.VolumePlan
import dev.beldevio.mobile.agent.int
import dev.beldevio.mobile.agent.intProp
import dev.beldevio.mobile.agent.planVolume
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.str
import dev.beldevio.mobile.agent.stringProp
import kotlinx.serialization.json.JsonObject

/**
 * 系统音量：真的改一路系统音量，改完读回实际格数再报。
 */
class VolumeSet(private val context: Context) : LocalTool {

    override val name = "volume_set"
    override val title = "调音量"

    override val description =
        "真的改这台手机的系统音量（不是只在对话里说一句）。stream 选哪一路：" +
            "media 媒体（看视频听歌，不说就是这一路）、ring 来电铃声、alarm 闹钟、" +
            "notification 通知。目标两种写法只给一种：percent 给 0–100" +
            "（「一半」=50、「静音」=0、「最大」=100），或者 step 给正负格数（「大点声」=+2）。" +
            "系统只认整格，实际落到第几格、约百分之几会回喂给你，**转述时要拿那个数**，" +
            "不要复述用户原来那句。这一只手不做「取消静音」：静音就是 0 格，" +
            "回不到原来那一格，要恢复请用户报一个数。"

    override val policy = ToolPolicy.DIRECT

    override fun params(): JsonObject = props(
        "stream" to stringProp("哪一路：media / ring / alarm / notification，不说就是 media"),
        "percent" to intProp("落到百分之几：0–100 的整数"),
        "step" to intProp("挪几格：正数是调大，负数是调小，「大点声」给 +2"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        val manager = context.getSystemService(AudioManager::class.java)
            ?: return ToolResult.Failed("这台机器上没有音量服务，调不了。这一句照实说。")

        val streamName = args.str("stream")
        val stream = AudioStream.of(streamName)
            ?: return ToolResult.Failed(
                "认不出 stream=「$streamName」这一路音量。只能是 media / ring / alarm / notification" +
                    "（不说就按媒体）。",
            )
        // streamTypeOf supplies the stream type that every later AudioManager call in run uses.
        val streamType = streamTypeOf(stream)

        // 读不到的格数按 0 算
        val max = runCatching { manager.getStreamMaxVolume(streamType) }.getOrDefault(0)
        // A failed read of the current level falls back to 0, and that is the value planVolume
        // receives as current.
        val current = runCatching { manager.getStreamVolume(streamType) }.getOrDefault(0)

        // Both optional targets are passed as read, together with current and max, so planVolume
        // can work the target out against this stream's real range.
        val plan = planVolume(stream.wire, args.int("percent"), args.int("step"), current, max)

        if (plan is VolumePlan.Bad) return ToolResult.Failed(plan.hint)
        plan as VolumePlan.To

        val setFailure = runCatching {
            manager.setStreamVolume(streamType, plan.level, 1) // FLAG_SHOW_UI：条子会亮出来，用户看得见
        }.exceptionOrNull()
        if (setFailure != null) {
            return ToolResult.Failed(
                "系统不让我们改${stream.said}音量（${setFailure.javaClass.simpleName}）。" +
                    "照实说这一条没改成，让用户自己按音量键或者到系统音量条上拉；不要说「已经调好了」。",
            )
        }

        // 读回实际格数，没落到目标格就照实报
        val applied = runCatching { manager.getStreamVolume(streamType) }.getOrDefault(-1)
        // A failed read-back yields -1, which then appears in notSettled's text as -1 over max.
        if (applied != plan.level) {
            return notSettled("${stream.said}音量", "${plan.level}/$max 格", "$applied/$max 格")
        }

        // Integer division truncates, so 7 of 15 steps gives 700 / 15 = 46 percent. A max of 0
        // reports 0 percent instead of dividing by zero.
        val approxPercent = if (max > 0) applied * 100 / max else 0
        return ToolResult.Done(
            "已经改了：${plan.said}，现在实测回读是 $applied/$max 格（约 $approxPercent%）。" +
                "屏幕上这会儿应该闪出了系统音量条——看见了才算成；用户说没听见动静，就让他直接按音量键看一眼。",
        )
    }
}
