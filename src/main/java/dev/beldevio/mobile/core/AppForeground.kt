/*
 * Tracks whether any of the app's activities is started, for the whole process. register hooks the
 * activity lifecycle once from the Application; state publishes each change for collectors, and
 * isForeground reads the current value for code that only needs a snapshot.
 */
package dev.beldevio.mobile.core

import android.app.Activity
import android.app.Application
import android.os.Bundle
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 进程级前后台状态：至少一个 Activity 处于 started 即为前台。
 */
object AppForeground {

    /** 已 start 未 stop 的 Activity 个数；只在主线程的生命周期回调里改。 */
    private var started = 0

    private var registered = false

    private val _state = MutableStateFlow(false)
    /** 前台 = true。 */
    val state: StateFlow<Boolean> = _state.asStateFlow()

    fun isForeground(): Boolean = _state.value

    /** 在 Application.onCreate 里挂一次；重复调用不重复挂。 */
    fun register(app: Application) {
        if (registered) return
        registered = true
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityStarted(activity: Activity) {
                started++
                _state.value = true
            }

            override fun onActivityStopped(activity: Activity) {
                // A stop without a matching start (registered late) never drives the count below 0.
                started = (started - 1).coerceAtLeast(0)
                _state.value = started > 0
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityResumed(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }
}
