package dev.beldevio.mobile.agent

/** 思考能力按哪家模型区分。 */
enum class ThinkFamily { DeepSeek, Moonshot, Zhipu, Mimo, Qwen, Unknown }
