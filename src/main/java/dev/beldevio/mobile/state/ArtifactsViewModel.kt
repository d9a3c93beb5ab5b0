/*
 * Keeps the artifact UI state for one session and drives listing, preview and download through
 * RunnerGateway. load and refresh start a coroutine that collects gateway.artifacts into the
 * shared state. preview fetches the bytes inline and turns them into capped text or an explanatory
 * message. download fetches without inline and passes only complete, non-empty bytes to the
 * optional ArtifactSaver. The result is recorded in a saved map keyed by artifact id. Failures
 * become notes or preview messages rather than exceptions.
 */
package dev.beldevio.mobile.state

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dev.beldevio.mobile.data.store.ArtifactSaver
import dev.beldevio.mobile.domain.model.Artifact
import dev.beldevio.mobile.domain.repo.ArtifactBytes
import dev.beldevio.mobile.domain.repo.RunnerGateway
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 取产物：手机上只读。点一下预览，点一下把字节取到手机上（落盘由数据层
 * 的 [ArtifactSaver] 完成）。
 */
class ArtifactsViewModel(
    private val gateway: RunnerGateway,
    private val saver: ArtifactSaver? = null,
) : ViewModel() {

    /**
     * The single source of UI state. Every method replaces the value with a copy, and state
     * exposes it read-only.
     */
    private val _state = MutableStateFlow(ArtifactsUiState())
    val state: StateFlow<ArtifactsUiState> = _state.asStateFlow()

    fun load(sessionId: String) {
        // 列表还空时才转圈，然后订阅这个会话的产物流。
        val first = _state.value.artifacts.isEmpty()
        // The spinner only appears while the list is empty. Reloading a populated list keeps the
        // old items on screen with no spinner.
        if (first) _state.value = _state.value.copy(loading = true, error = null)
        subscribe(sessionId)
    }

    /** 下拉刷新：触发一次网关取，但转圈由 gateway 的真实节奏收尾（见 subscribe）。 */
    fun refresh(sessionId: String) {
        _state.value = _state.value.copy(error = null)
        // The result of sessions() is discarded here; only a failure reaches the state, as error.
        viewModelScope.launch { runCatching { gateway.sessions() }.onFailure { e ->
            _state.value = _state.value.copy(error = e.uiMessage("取产物列表失败"))
        } }
        subscribe(sessionId)
        // 约 0.9s 后仍在转就撤下转圈——真正的结果会经 subscribe 推回 artifacts/error。
        viewModelScope.launch {
            // refresh never sets loading itself, so this only clears a spinner left over from load
            // once 900 ms pass.
            delay(900)
            if (_state.value.loading) _state.value = _state.value.copy(loading = false)
        }
    }

    private var subscription: Job? = null

    private fun subscribe(sessionId: String) {
        subscription?.cancel()
        subscription = viewModelScope.launch {
            runCatching {
                // Each emission replaces the whole list and clears loading and error. collect
                // suspends for as long as the flow runs.
                gateway.artifacts(sessionId).collect { list ->
                    _state.value = _state.value.copy(artifacts = list, loading = false, error = null)
                }
            }.onFailure {
                if (it is CancellationException) return@onFailure
                // A failure, even after earlier emissions, sets error but leaves the last received
                // list in place.
                _state.value = _state.value.copy(error = it.uiMessage("取产物列表失败"), loading = false)
            }
        }
    }

    /** 取内容预览——预览要看到字节，走 return_inline。 */
    fun preview(artifact: Artifact) {
        // Loading is set before the fetch, so the sheet can show which artifact is coming.
        val loading = ArtifactPreview.Loading(artifact)
        _state.value = _state.value.copy(preview = loading)
        viewModelScope.launch {
            val result = runCatching { gateway.fetchArtifact(artifact.id, returnInline = true) }
            val preview = result.fold(
                onSuccess = { bytes ->
                    when {
                        // 空包：partial 表示电脑没把内容发来，否则是链路没通。
                        bytes.bytes.isEmpty() -> ArtifactPreview.Unavailable(artifact,
                            if (bytes.partial) "等了一会儿，电脑上没把这个文件的内容发过来。它可能已经被删掉或挪了位置，回电脑上看一眼再试。"
                            else "这条请求没发出去：手机和电脑之间的链路没通。先去「连接」看一眼那台电脑在不在线。")
                        else -> {
                            val text = strictUtf8(bytes.bytes, bytes.partial)
                            if (text == null) {
                                ArtifactPreview.Unavailable(artifact,
                                    "${bytes.name} 是二进制内容（${bytes.mime}），手机这版还不做渲染，只做确认与下载。")
                            } else {
                                // The cap counts characters. For example, 10,000 decoded
                                // characters keep the first 4,000 and are flagged truncated. A
                                // partial reply is also flagged truncated even when it is short.
                                val capped = text.length > PREVIEW_MAX_CHARS
                                ArtifactPreview.Text(
                                    artifact, if (capped) text.take(PREVIEW_MAX_CHARS) else text,
                                    truncated = capped || bytes.partial,
                                )
                            }
                        }
                    }
                },
                onFailure = { ArtifactPreview.Unavailable(artifact, "取内容失败：${it.uiMessage("连接可能已断")}") },
            )
            if (_state.value.preview === loading) _state.value = _state.value.copy(preview = preview)
        }
    }

    fun closePreview() {
        _state.value = _state.value.copy(preview = null)
    }

    /**
     * 整份下载到手机（不走 return_inline），再交给 ArtifactSaver 落进本机存放位置。
     */
    fun download(artifact: Artifact) {
        viewModelScope.launch {
            // The order of branches matters. Empty and not partial means the link is down. Empty
            // and partial means the file is missing. Non-empty but partial is refused. Only
            // complete, non-empty bytes reach saveBytes.
            val note = runCatching { gateway.fetchArtifact(artifact.id, returnInline = false) }.fold(
                onSuccess = { b ->
                    when {
                        !b.partial && b.bytes.isEmpty() ->
                            "这条没发出去：链路不通。先去「连接」看一眼那台电脑在不在线。"
                        b.bytes.isEmpty() ->
                            "「${artifact.name}」电脑上没发过来，它可能已经被删掉或挪了位置。"
                        // 截断的半截不落盘。
                        b.partial ->
                            "只取回 ${b.bytes.size} 字节（没等到完整文件），先不落盘，免得存半截——回电脑那边再看一眼。"
                        else -> saveBytes(artifact, b)
                    }
                },
                onFailure = { "下载没成功：${it.uiMessage("连接可能已断")}" },
            )
            // The new note replaces any earlier one until dismissNote clears it.
            _state.value = _state.value.copy(note = note)
        }
    }

    private fun saveBytes(artifact: Artifact, b: ArtifactBytes): String {
        // Without a saver the bytes are fetched but nothing is written, and saved stays unchanged.
        val s = saver ?: return "已取回 ${b.bytes.size} 字节，但这台设备没开出本机存放位置，暂时没落盘。"
        // If the save throws, the failure note is returned and the saved map keeps
        // its previous entry.
        return runCatching {
            // 同一份再下载时，存好后再删掉本机上一份。
            val old = _state.value.saved[artifact.id]
            // A blank name from the gateway falls back to the artifact's own name.
            s.save(b.name.ifBlank { artifact.name }, b.bytes).also { saved ->
                old?.takeIf { it.path != saved.path }?.let { runCatching { s.delete(it.path) } }
            }
        }.fold(
            onSuccess = { saved ->
                _state.value = _state.value.copy(saved = _state.value.saved + (artifact.id to saved))
                "已存到本机：${saved.name}（${formatDlSize(saved.bytes)}），在 App 自己的目录里，可随时删。"
            },
            onFailure = { "已取回 ${b.bytes.size} 字节，但写进本机文件时失败了（存储可能满了）。" },
        )
    }

    /** 手动删掉本机那份。 */
    fun removeSaved(artifact: Artifact) {
        val saved = _state.value.saved[artifact.id] ?: return
        // This is false when there is no saver, when delete returns false, or when it throws.
        // Either way the entry leaves the map.
        val deleted = runCatching { saver?.delete(saved.path) == true }.getOrDefault(false)
        _state.value = _state.value.copy(
            saved = _state.value.saved - artifact.id,
            note = if (deleted) "已把手机上这份「${saved.name}」删掉了（电脑上那份没动）。"
            else "手机上这份没删掉：文件可能已经被你挪走或删了。",
        )
    }

    private fun strictUtf8(bytes: ByteArray, partial: Boolean): String? {
        // A partial reply may end mid-character, so up to three trailing bytes may be dropped.
        for (cut in 0..(if (partial) minOf(3, bytes.size - 1) else 0)) {
            try {
                return Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes, 0, bytes.size - cut)).toString()
            } catch (e: CharacterCodingException) {
                // Not valid UTF-8 at this length; try one byte shorter, or give up.
            }
        }
        return null
    }

    /**
     * The thresholds are strict, so 1024 gives "1024 B". 1536 gives "2 KB", since %.0f rounds 1.5
     * up. 2,621,440 gives "2.5 MB".
     */
    private fun formatDlSize(bytes: Int): String = when {
        bytes > 1024 * 1024 -> "%.1f MB".format(bytes / 1024.0 / 1024.0)
        bytes > 1024 -> "%.0f KB".format(bytes / 1024.0)
        else -> "$bytes B"
    }

    fun dismissNote() {
        _state.value = _state.value.copy(note = null)
    }

    private companion object {
        /**
         * This limits characters of decoded text, not bytes.
         */
        const val PREVIEW_MAX_CHARS = 4_000
    }
}
