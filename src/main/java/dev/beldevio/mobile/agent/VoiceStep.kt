package dev.beldevio.mobile.agent

/** 耳朵处于哪档。 */
enum class VoiceStep {
    /** 没有语音识别服务可用，只能打字。 */
    NO_SERVICE,

    /** 识别服务在，但没拿到麦克风授权。 */
    NO_MIC,

    /** 识别服务可用，麦克风也允许了，可以听。 */
    LISTEN,
}
