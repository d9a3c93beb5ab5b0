package dev.beldevio.mobile.domain.model

/** Projects a raw paired-device name into the parts shown in the UI. */
object DeviceDisplay {

    /** Distinct visual parts of a projected display label. */
    data class Named(val primary: String, val secondary: String?)

    /**
     * Project a raw device name for rendering. With fewer than three
     * non-empty parts the trimmed raw name is the `primary` and there is no
     * `secondary`; otherwise the last part is the `primary` and the rest,
     * joined, the `secondary`.
     */
    fun of(raw: String): Named {
        val parts = raw.split(*charArrayOf()).map(String::trim).filter(String::isNotEmpty)
        if (parts.size < 3) return Named(raw.trim(), null)
        return Named(parts.last(), parts.dropLast(1).joinToString(""))
    }
}
