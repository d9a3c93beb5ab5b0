/*
 * Android accessibility service that only publishes the currently bound instance in a shared
 * static slot, so screen capture can reach the active window. Events are ignored. Unbinding or
 * destruction clears the slot and the screen-reading round state together.
 */
package dev.beldevio.mobile.feature.access

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent
import dev.beldevio.mobile.core.FrameLog

/**
 * 读屏用的无障碍 service。
 *
 * 系统绑上后把自己登记成当前实例, 供 [Screens] 抓整屏"界面树";
 * 解绑或销毁时放掉句柄, 并清空 [Screens] 里记下的读屏状态。
 */
class RbEye : AccessibilityService() {

    override fun onServiceConnected() {
        // The newest bound instance overwrites any earlier one, and the volatile field lets other
        // threads read instance without taking a lock.
        current = this
        FrameLog.note("读屏服务已被系统绑上")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        // 不处理事件: 读屏时直接取 rootInActiveWindow。
    }

    override fun onInterrupt() {
    }

    override fun onUnbind(intent: Intent?): Boolean {
        release()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // 解绑和销毁两条路都要放掉句柄
        release()
        super.onDestroy()
    }

    private fun release() {
        // 只有自己仍是当前实例时才清掉, 免得把别的实例的登记一并抹掉。
        if (current === this) {
            current = null
            Screens.forget()
        }
    }

    companion object {
        @Volatile
        private var current: RbEye? = null

        /** 读屏服务此刻是否连上。null = 没有已绑定的实例。 */
        val instance: RbEye? get() = current
    }
}
