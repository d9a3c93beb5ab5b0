/*
 * Selects the fingerprint shown for a pairing code by calling the supplied fingerprintOf on the
 * remembered key or the code's key.
 */
package dev.beldevio.mobile.core

/**
 * 配对锚：出示的指纹取自谁的身份。记住的身份与码中身份一致且指纹算得出（非空白）=采信记住的身份；
 * 否则落回码中身份的指纹；都算不出 ⇒ null。
 */
object PairingAnchor {
    data class Anchor(val fingerprint: String, /** true=取自记住的身份。 */ val fromRoster: Boolean)

    fun anchorFor(codeEdPublicB64: String, rememberedEdPublicB64: String?, fingerprintOf: (String) -> String?): Anchor? {
        /**
         * When fingerprintOf throws or returns blank for the remembered key, the fallback retries
         * the same key and yields fromRoster=false.
         */
        if (rememberedEdPublicB64 != null && rememberedEdPublicB64 == codeEdPublicB64) runCatching { fingerprintOf(rememberedEdPublicB64) }.getOrNull()?.takeIf { it.isNotBlank() }?.let { return Anchor(it, true) }
        return runCatching { fingerprintOf(codeEdPublicB64) }.getOrNull()?.takeIf { it.isNotBlank() }?.let { Anchor(it, false) }
    }
}
