/*
 * Holds the connect screen's state in one StateFlow of ConnectUiState, and every method updates it
 * by copying the current value with changed fields. On creation it mirrors the gateway's
 * connection and routes flows into that state, starts a device-list fetch, loads the trusted list
 * and may prefill a debug pairing code. User actions (pair, scan, forget, disconnect) first set
 * any immediate text synchronously. They then launch a coroutine in viewModelScope, whose result
 * or failure lands in message or error instead of being thrown. Only startTask is a suspend
 * call; it runs in the caller's coroutine and passes the gateway's result or exception straight
 * through.
 */
package dev.beldevio.mobile.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.beldevio.mobile.RdDebugConfig
import dev.beldevio.mobile.domain.repo.PairingOutcome
import dev.beldevio.mobile.domain.repo.RunnerGateway
import dev.beldevio.mobile.domain.repo.StartResult
import dev.beldevio.mobile.domain.repo.TrustedDesktopStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 「与电脑连接」页的 ViewModel。
 *
 * **只管「连没连上」**：列出可配对设备 → 配对 / 扫码配对 → 显示连接状态 → 断开；另管信任名单的列出与忘掉。
 *
 * UI 一律显示**人话**（[uiMessage]），不漏底层异常。协程收尾用 [viewModelScope]（自动取消）。
 */
class ConnectViewModel(
    private val gateway: RunnerGateway,
    debug: RdDebugConfig = RdDebugConfig(),
    /** 信任名单仓库（可选）：列出 + 按公钥忘掉；为 null 时不碰信任名单。 */
    private val trusted: TrustedDesktopStore? = null,
) : ViewModel() {

    /**
     * This is the single source of truth for the screen. Writers always copy the current value, so
     * fields set by other coroutines are kept, such as connection from the collectors.
     */
    private val _state = MutableStateFlow(ConnectUiState())
    val state: StateFlow<ConnectUiState> = _state.asStateFlow()

    init {
        // 连接状态 / 线路：由 gateway 持续写入，镜像进 UI 态。
        viewModelScope.launch {
            // The collectors run until viewModelScope is cancelled when the ViewModel is cleared.
            // Each emission replaces only its own field and leaves messages and lists untouched.
            gateway.connection.collect { conn -> _state.value = _state.value.copy(connection = conn) }
        }
        viewModelScope.launch {
            gateway.routes.collect { routes -> _state.value = _state.value.copy(routes = routes) }
        }
        // 进页就刷可配对设备列表（非阻塞：列表为空再显示加载；已有旧值先留着，刷新失败走 error）。
        loadDevices()
        // 信任名单：拉一次（读失败 → 空列表；无仓库 → 不动）。
        reloadTrusted()
        // 调试配置带配对码时预填，不自动配对。
        debug.pairingCode?.let {
            // This only fills the code field and shows a notice. pair is not called, so the user
            // still has to act.
            _state.value = _state.value.copy(message = "已预填配对码（仅调试）", prefillPayload = it)
        }
    }

    /** 取电脑设备列表 → [ConnectUiState.devices]；失败写 [ConnectUiState.devicesError]。 */
    fun loadDevices() {
        // loading is true only when there is nothing to show. With three cached devices it stays
        // false, and the old list remains visible while the fetch runs; with an empty list it
        // turns true. Clearing error first keeps a previous failure from showing during the retry.
        _state.value = _state.value.copy(devicesLoading = _state.value.devices.isEmpty(), devicesError = null)
        viewModelScope.launch {
            // Any exception from listDevices is caught, so a failed fetch ends loading and sets
            // error instead of escaping the coroutine. On success, error is cleared again.
            runCatching { gateway.listDevices() }
                .onSuccess { devices ->
                    _state.value = _state.value.copy(devices = devices, devicesLoading = false, devicesError = null)
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(devicesLoading = false, devicesError = e.uiMessage("取设备列表失败"))
                }
        }
    }

    /** 重读信任名单（扫码配对成功后调一次）。读失败 → 空列表。 */
    fun reloadTrusted() {
        // Without a store the method returns before touching state, so trusted keeps its initial
        // value.
        val store = trusted ?: return
        viewModelScope.launch {
            // A failing load gives an empty list, which replaces whatever was shown before.
            val list = runCatching { store.load() }.getOrDefault(emptyList())
            _state.value = _state.value.copy(trusted = list)
        }
    }

    /** 把一台电脑从信任名单里忘掉（按公钥 [edPublicB64]），成功后从本地列表里去掉并给出提示。 */
    fun forgetDesktop(edPublicB64: String) {
        val store = trusted ?: return
        viewModelScope.launch {
            // The name is read before forgetting because the entry is removed from trusted on
            // success. A missing entry or a blank name falls back to the generic message.
            val name = _state.value.trusted.firstOrNull { it.edPublicB64 == edPublicB64 }?.name.orEmpty()
            runCatching { store.forget(edPublicB64) }
                .onSuccess {
                    // The local list is filtered rather than reloaded from the store. On failure
                    // the list is left as it was and only the message changes.
                    _state.value = _state.value.copy(
                        trusted = _state.value.trusted.filterNot { it.edPublicB64 == edPublicB64 },
                        message = if (name.isBlank()) "已忘掉那台电脑" else "已忘掉「$name」，下次扫它重新认一次",
                    )
                }
                .onFailure { e -> _state.value = _state.value.copy(message = "没忘掉那台电脑：${e.uiMessage("名单读写失败")}") }
        }
    }

    /** 手动断开当前连接。断开失败不崩、给人话。 */
    fun disconnect() {
        viewModelScope.launch {
            // Success writes nothing here, because the connection collector picks up the new
            // state.
            runCatching { gateway.disconnect() }
                .onFailure { e -> _state.value = _state.value.copy(message = "没断开：${e.uiMessage("连接可能已断")}") }
            // 成功断开不另写 message；状态随 connection 流更新。
        }
    }

    /** 关掉当前横幅消息 —— 只清 [ConnectUiState.message]，不动连接。 */
    fun dismissMessage() {
        _state.value = _state.value.copy(message = null)
    }

    /** 消费已绑状态：[ConnectUiState.boundName] 置空。 */
    fun clearBound() {
        // This is called after the UI has acted on a bind, so the same backend name is not handled
        // twice.
        _state.value = _state.value.copy(boundName = null)
    }

    /**
     * 向指定设备发起配对。结果 [PairingOutcome] 写进状态条；结束后清掉选中的设备。
     */
    fun pair(deviceId: String) {
        // 先给等待文案并记下选中的设备。
        _state.value = _state.value.copy(
            message = "已发到那台电脑，等它在屏幕上点批准…",
            pairingDeviceId = deviceId,
        )
        // pairingDeviceId was set synchronously so the UI can mark the device while the request
        // is pending. Every outcome, and any thrown failure, clears it again.
        viewModelScope.launch {
            runCatching { gateway.requestPairing(deviceId) }
                .onSuccess { outcome ->
                    val msg = when (outcome) {
                        is PairingOutcome.AwaitDesktopApproval ->
                            "请求已发到那台电脑，在电脑屏幕上点批准即完成"
                        is PairingOutcome.Bound -> "已连接 ${outcome.backendName}"
                        is PairingOutcome.Failed -> outcome.userMessage
                    }
                    _state.value = _state.value.copy(message = msg, pairingDeviceId = null)
                }
                .onFailure { e ->
                    _state.value =
                        _state.value.copy(
                            message = "没发出去：${e.uiMessage("连接可能已断")}",
                            pairingDeviceId = null,
                        )
                }
        }
    }

    /**
     * 扫码回结果：交 [RunnerGateway.pairByQrCode] 配对。失败统一人话进 [ConnectUiState.message]；
     * 成功绑定 → [ConnectUiState.boundName] 非空，并刷新信任名单。
     */
    fun scanResult(payload: String) {
        // Resetting boundName first means a bind left over from an earlier scan cannot be
        // mistaken for the result of this one.
        _state.value = _state.value.copy(message = "正在读这张码…", boundName = null)
        viewModelScope.launch {
            // Only Bound sets boundName and reloads the trusted list. The awaiting and failed
            // outcomes change just the message.
            runCatching { gateway.pairByQrCode(payload) }
                .onSuccess { outcome ->
                    when (outcome) {
                        is PairingOutcome.Bound -> {
                            // 已连接 → 记下 boundName（消费后 clearBound）。
                            _state.value = _state.value.copy(
                                message = "已连接 ${outcome.backendName}",
                                boundName = outcome.backendName,
                            )
                            // 刷信任名单，把刚配上的电脑带进来。
                            reloadTrusted()
                        }
                        is PairingOutcome.AwaitDesktopApproval ->
                            _state.value = _state.value.copy(message = "等待桌面确认")
                        is PairingOutcome.Failed ->
                            _state.value = _state.value.copy(message = outcome.userMessage)
                    }
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(
                        message =
                            "配对失败：${e.uiMessage("那张码读不对或对方没响应")}",
                    )
                }
        }
    }

    /**
     * 用当前配对会话发指令，交给 [RunnerGateway.startTask]。
     *
     * [sessionId]：接着已有会话聊时传入，新会话为 null。
     */
    suspend fun startTask(
        instruction: String,
        sessionId: String? = null,
    ): StartResult = gateway.startTask(instruction, sessionId)
}
