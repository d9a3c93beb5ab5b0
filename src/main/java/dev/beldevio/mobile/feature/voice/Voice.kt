/*
 * Wraps the system speech recognition intent for push-to-talk input instead of recording audio
 * directly. A caller checks micGiven and available, launches the Intent from intent(), then passes
 * the returned result code and data to heardOf to get the recognized sentence. Any failure in the
 * permission check, the handler lookup or the result parsing becomes false, zero or null. Lookup
 * and parsing failures are also logged.
 */
package dev.beldevio.mobile.feature.voice

import android.content.Context
import android.content.pm.PackageManager
import android.speech.RecognizerIntent
import dev.beldevio.mobile.core.FrameLog

/**
 * 「按住说话」的**麦原语**——走系统的语音识别意图（`RecognizerIntent.ACTION_RECOGNIZE_SPEECH`），
 * 不自己录音。
 *
 * 查不到识别器、解不出结果都如实返回（false / 0 / null）并记日志，绝不当作成功。
 */
object Voice {

    const val MIC_PERMISSION = "android.permission.RECORD_AUDIO"

    /** 有没有拿到 RECORD_AUDIO 权限；查不成按没有算 */
    fun micGiven(context: Context): Boolean =
        try { context.checkSelfPermission(MIC_PERMISSION) == PackageManager.PERMISSION_GRANTED } catch (e: Throwable) { false }

    /**
     * 这台手机上有没有**哪个应用能接**「语音转文字」这件事。
     */
    fun available(context: Context): Boolean = handlers(context) > 0

    /** 有几个应用能接这件事 */
    private fun handlers(context: Context): Int = try {
        val pm = context.packageManager
        // Counts the activities that resolve the recognize-speech action; zero makes available
        // return false.
        pm.queryIntentActivities(android.content.Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).size
    } catch (e: Throwable) {
        FrameLog.note("查语音引擎没查成：${e.javaClass.simpleName}")
        0   // 查不清——按"没有"如实报（绝不当作装了）
    }

    /** 给 [android.app.Activity.startActivityForResult] 的系统「说一句话」意图 */
    fun intent(): android.content.Intent =
        android.content.Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // Passes the default locale as a language tag, e.g. "zh-CN".
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, java.util.Locale.getDefault().toLanguageTag())
            // Only the top candidate is asked for, and heardOf reads just that one with
            // firstOrNull.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)   // 只要识别**完成**的那一句
        }

    /**
     * 从系统识别**返回**里解出识别文本：[resultCode] = `Activity.RESULT_OK` 且带结果才非空，否则 null
     * （用户取消 / 没有结果 / 解析出错 → null）
     */
    fun heardOf(resultCode: Int, data: android.content.Intent?): String? {
        // A cancelled or failed recognition returns before data is touched.
        if (resultCode != android.app.Activity.RESULT_OK) return null
        return try {
            // Null data, a missing results list or an empty list all yield null; otherwise the
            // first entry is returned.
            data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        } catch (e: Throwable) {
            FrameLog.note("解识别结果没解成：${e.javaClass.simpleName}")
            null
        }
    }
}
