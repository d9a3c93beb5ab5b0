/*
 * Releases camera resources when the owning DisposableEffect is disposed.
 */
package dev.beldevio.mobile.feature.connect

import android.content.Context

import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import java.util.concurrent.ExecutorService

/** onDispose 回收：分析 executor 关停 + 解绑相机；解绑失败时静默忽略。 */
class CameraProviderDisposer(
    private val analyzerExecutor: ExecutorService,
    private val scope: DisposableEffectScope,
    private val context: Context,
) : DisposableEffectResult {
    override fun dispose() {
        // shutdown lets tasks already queued finish, but the executor accepts no new ones.
        analyzerExecutor.shutdown()
        // get() blocks until the provider future completes; any exception from it or from
        // unbindAll is discarded.
        runCatching { ProcessCameraProvider.getInstance(context).get().unbindAll() }
    }
}
