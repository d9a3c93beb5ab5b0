package dev.beldevio.mobile.agent

/** 自适应思考的开关怎么拨。 */
enum class ThinkToggle { ThinkingType, EnableThinking }
