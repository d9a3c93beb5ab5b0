package dev.beldevio.mobile.agent

/** 发短信的参数校验结果。 */
sealed interface SmsPlan {
    /** 号码/内容校验通过；preview 给预览用。 */
    data class Ok(val number: String, val body: String, val preview: String) : SmsPlan
    /** 不合法，hint 说明原因。 */
    data class Bad(val hint: String) : SmsPlan
}
