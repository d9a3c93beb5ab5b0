/*
 * Adapts a Kotlin lambda to the Task API's OnSuccessListener, passing each success result straight
 * to it.
 */
package dev.beldevio.mobile.feature.connect

import com.google.android.gms.tasks.OnSuccessListener

/** 把 Kotlin 函数包成 Task API 的 OnSuccessListener。 */
internal class QrScannerSuccessListener<T>(
    private val function: (T) -> Unit,
) : OnSuccessListener<T> {
    override fun onSuccess(result: T) = function(result)
}
