/*
 * Unregisters one observer from its LiveData when the owning DisposableEffect is disposed.
 */
package dev.beldevio.mobile.feature.connect

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** 回收时解注册 LiveData 观察者。 */
class LiveDataObserverDisposable<T>(
    private val liveData: LiveData<T>,
    private val observer: Observer<in T>,
) : DisposableEffectResult {
    /**
     * Only this observer is removed; other observers of the same LiveData stay registered.
     */
    override fun dispose() = liveData.removeObserver(observer)
}
