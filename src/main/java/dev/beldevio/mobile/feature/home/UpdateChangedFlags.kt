/*
 * What the restart callbacks of this package need to run a composable again on the composer they
 * are handed: the change-mask update a rerun applies, and the call of a composable body on that
 * composer.
 */
package dev.beldevio.mobile.feature.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

// Each parameter takes three bits of a change mask, from bit 1 up: low bit 0b001 "same", high bit
// 0b010 "different"; bit 0 of the first mask forces the rerun.
private const val LOW_BITS = 0b001_001_001_001_001_001_001_001_001_001_0
private const val HIGH_BITS = LOW_BITS shl 1
private const val OTHER_BITS = (LOW_BITS or HIGH_BITS).inv()

/**
 * 重跑时的变更位：参数已是上次记下的值，「不同」改记「相同」，「静态」(两位都在) 不变，其余位原样。
 */
internal fun updateChangedFlags(flags: Int): Int {
    val low = flags and LOW_BITS
    val high = flags and HIGH_BITS
    return (flags and OTHER_BITS) or (low or (high shr 1)) or ((low shl 1) and high)
}

/**
 * Runs [content] on this composer with [changed] as its change mask. A composable lambda is
 * compiled to a function of (Composer, Int), which is what a restart callback holds.
 */
@Suppress("UNCHECKED_CAST")
internal fun Composer.rerun(changed: Int, content: @Composable () -> Unit) {
    (content as (Composer, Int) -> Unit).invoke(this, changed)
}
