/*
 * Turns the phone's flashlight on or off as an agent tool. run first checks the system flash
 * feature. It then lets planTorch turn the optional on argument into either a failure hint or a
 * go-ahead, picks the first camera that reports a flash unit, and calls setTorchMode on it. Every
 * failure path returns ToolResult.Failed with text to pass on to the user. The torch state is
 * never read back, so success only means the command was issued.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import dev.beldevio.mobile.agent.LocalTool
import dev.beldevio.mobile.agent.ToolPolicy
import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.TorchPlan
import dev.beldevio.mobile.agent.boolOpt
import dev.beldevio.mobile.agent.planTorch
import dev.beldevio.mobile.agent.props
import dev.beldevio.mobile.agent.stringProp
import kotlinx.serialization.json.JsonObject

/**
 * 手电筒：用带闪光灯的那颗相机开关手电。
 *
 * 系统不让我们查灯亮没亮，所以结果里只能说指令发出去了，要让用户自己看一眼。
 */
class TorchSet(private val context: Context) : LocalTool {

    override val name = "torch_set"
    override val title = "开手电"

    override val description =
        "拿后置闪光灯当手电：on=true 打开，on=false 关掉，不说就是打开。" +
            "不要申报相机权限（这颗开关不需要），但**相机正被别的 App 用着的时候开不了**" +
            "（扫码页、相机 App 开着），那时要如实说没开成。它没有超时会自动灭，" +
            "会一直亮着直到用户说关——要提醒用户这一句。"

    override val policy = ToolPolicy.DIRECT

    /**
     * The on property is declared as a string, and run reads it back through boolOpt.
     */
    override fun params(): JsonObject = props(
        "on" to stringProp("true 打开 / false 关掉，不说就是打开"),
    )

    override suspend fun run(args: JsonObject): ToolResult {
        // 先看这台机器有没有闪光灯
        val hasFlash = context.packageManager
            .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

        // planTorch decides from the optional on value and hasFlash; a Bad plan ends the call
        // before the camera service is touched.
        val plan = planTorch(args.boolOpt("on"), hasFlash)
        if (plan is TorchPlan.Bad) return ToolResult.Failed(plan.hint)
        // Narrows plan to TorchPlan.Go so the later steps can read on and said.
        plan as TorchPlan.Go

        val manager = context.getSystemService(CameraManager::class.java)
            ?: return ToolResult.Failed("这台机器上没有相机服务，手电开不了。")

        // 找第一颗带闪光灯的相机；查不出来的一律当作不带
        val lampCamera = manager.cameraIdList.firstOrNull { cameraId ->
            runCatching {
                // A null FLASH_INFO_AVAILABLE is not equal to true, so cameras that don't report
                // the key are skipped as well.
                manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            }.getOrDefault(false)
        } ?: return ToolResult.Failed("看得见相机，但查不出哪一颗带着闪光灯，手电开不了。这一句照实说。")

        val failure = runCatching { manager.setTorchMode(lampCamera, plan.on) }.exceptionOrNull()
        if (failure != null) {
            // CameraAccessException gets a readable reason; any other exception is reported only
            // by its class name.
            val why = when (failure) {
                is CameraAccessException ->
                    "相机正被别的 App 用着，或者已被系统锁住"
                else -> failure.javaClass.simpleName
            }
            return ToolResult.Failed("手电没开成：$why。让用户先退掉扫码页、相机那一类 App 再说一次；" +
                "这一只手看不见真实的光，用户说没亮就是没亮。")
        }

        // The off reply ends after the read-back warning; only the on case adds the reminder that
        // the light stays lit.
        return ToolResult.Done(
            "已经发出指令：${plan.said}。" +
                "这一格读不回真实状态（系统不让我们查灯亮没亮），" +
                "所以要让用户看一眼——看见了才算成，**而看不见也不要再调这一只手第二遍**" +
                "（多调一次只是把同一条指令再发一遍，不会多告诉你任何事）。" +
                (if (plan.on) "开着的时候它会一直亮，直到他说关，或者手机过热自己把灯收掉。" else ""),
        )
    }
}
