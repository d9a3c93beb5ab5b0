/*
 * Reads text aloud through the phone's system text-to-speech engine and reports every failure as
 * an Outcome rather than staying silent. speak switches to the main thread and reuses the cached
 * engine, or calls init to build one. init waits up to four seconds for the engine's onInit
 * callback before handing the engine back. Each call then sets the default locale and the speech
 * rate before queueing the text, and stop halts whatever that cached engine is saying.
 */
package dev.beldevio.mobile.feature.voice

import android.content.Context
import android.speech.tts.TextToSpeech
import dev.beldevio.mobile.core.FrameLog
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 把一段文字**念出来**——用本机系统 TTS。
 *
 * 拿不到语音引擎、没有本机语言的语音数据、引擎不接这一句，都**老实报**成 [Outcome]，不静默。
 *
 * 设计要点：
 *  · **等引擎就绪再念**：[TextToSpeech.speak] 在引擎还没起来时不会念出任何东西。所以 init 先
 *    **等一次** onInit（≤TIMEOUT_MS），没等到就如实报 [Outcome.NoEngine]。
 *  · **单例引擎**：建好一次就留着复用；[stop] 立刻停住正在念的。
 */
object Speech {

    sealed interface Outcome {
        /** 引擎接下了这一句 */
        data object Spoken : Outcome

        /** 这台手机的语音合成引擎不可用（没装/没就绪/不接活）。why 写明原因 */
        data class NoEngine(val why: String) : Outcome

        /** 引擎在但没有（或不支持）本机语言的语音数据。给出语言让用户去下 */
        data class NoVoice(val lang: String) : Outcome
    }

    /**
     * Stays null until an init succeeds, so a failed init leaves nothing cached and the next speak
     * tries again.
     */
    @Volatile private var engine: TextToSpeech? = null

    /** 在主线程上把 [text] 念出来。
     *  [speed] 是朗读速度的百分比（100 为正常语速）。 */
    suspend fun speak(context: Context, text: String, speed: Int): Outcome = withContext(Dispatchers.Main) {
        val tts = engine
            ?: (init(context)?.let { adopt(it) }
                ?: return@withContext Outcome.NoEngine(
                    "连不上这台手机的语音合成引擎（没装、或者 4 秒里没起来）。" +
                        "让用户到系统设置 › 语言和输入法 › 语音输出那一页看一眼有没有引擎、有没有下过中文语音数据。"))

        // 走本机语言
        val rc = try {
            tts.setLanguage(Locale.getDefault())
        } catch (e: Throwable) {
            // A throw from setLanguage is treated as an unsupported language, so it ends as
            // NoVoice below.
            TextToSpeech.LANG_NOT_SUPPORTED
        }
        if (rc == TextToSpeech.LANG_MISSING_DATA || rc == TextToSpeech.LANG_NOT_SUPPORTED) {
            val lang = Locale.getDefault()
            // For example, a zh_CN locale yields "zh-CN", while a locale without a country yields
            // "zh-".
            return@withContext Outcome.NoVoice("${lang.language}-${lang.country}")
        }

        val res = try {
            tts.setSpeechRate(speed / 100f)  // 100→1.0 正常，<1 慢说
            // QUEUE_FLUSH drops anything still queued or playing; the utterance id carries the
            // speed, e.g. "rb-speak-80".
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "rb-speak-$speed")
        } catch (e: Throwable) {
            TextToSpeech.ERROR
        }
        // SUCCESS only means the engine queued the sentence, not that playback finished.
        if (res == TextToSpeech.SUCCESS) {
            Outcome.Spoken
        } else {
            FrameLog.note("语音合成没接这一句，错误码 $res")
            Outcome.NoEngine(
                "这台手机的语音引擎这会儿不接活（错误码 $res）。让用户看一眼媒体音量是不是被拉到了 0。"
            )
        }
    }

    /** 立刻停住正在念的 */
    fun stop() {
        try { engine?.stop() } catch (e: Throwable) { /* 引擎根本没起来过——没什么可停 */ }
    }

    private const val TIMEOUT_MS = 4_000L

    /** 缓存里已经有引擎就关掉新建的这个、用缓存的；否则把新建的存进缓存（在主线程上调用） */
    private fun adopt(fresh: TextToSpeech): TextToSpeech {
        val cached = engine
        if (cached == null) {
            engine = fresh
            return fresh
        }
        try { fresh.shutdown() } catch (e: Throwable) { /* 关不掉也照样用缓存的 */ }
        return cached
    }

    /** 建 TTS 并**等一次 onInit**（≤TIMEOUT_MS）。没等到就关掉、返回 null（调用方报 NoEngine） */
    private suspend fun init(context: Context): TextToSpeech? {
        val ready = CompletableDeferred<Boolean>()
        // The callback completes the deferred only once; later calls to complete are ignored.
        val tts = TextToSpeech(context.applicationContext) { status ->
            ready.complete(status == TextToSpeech.SUCCESS)
        }
        val ok = try {
            // A timeout returns null, which is not equal to true, so both a timeout and a failed
            // status give false.
            withTimeoutOrNull(TIMEOUT_MS) { ready.await() } == true
        } catch (e: Throwable) {
            false
        }
        if (!ok) {
            // The unready engine is released rather than cached, so engine stays null.
            try { tts.shutdown() } catch (e: Throwable) { /* 关不掉也照样返回 null */ }
            return null
        }
        return tts
    }
}
