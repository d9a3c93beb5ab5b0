package dev.beldevio.runner.contract

import kotlinx.serialization.Serializable

/**
 * 後端握手回應。
 *
 * @property protocolVersion 後端實作的協定版本。
 * @property backendType 後端身分
 * @property backendName 後端名稱；未提供時為 `null`。
 * @property routes 後端可承接的連線路徑。
 * @property supports 後端能力；未提供時為 `null`。
 * @property deviceCredential 後端發出的裝置憑證；未提供時為 `null`。
 * @property keyExchangeCredential 金鑰交換用的憑證；未提供時為 `null`。
 */
@Serializable
public data class HelloAckBackend(
    val protocolVersion: String,
    val backendType: HelloAckBackendBackendType,
    val backendName: String? = null,
    val routes: List<HelloAckBackendRoutesItem>,
    val supports: List<HelloAckBackendSupportsItem>? = null,
    val deviceCredential: String? = null,
    val keyExchangeCredential: String? = null,
)
