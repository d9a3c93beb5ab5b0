/*
 * Answers a prompt by running an agent loop on the device against the user's chosen custom model.
 * Each entry point resolves the active model from the store afresh, and modelBlocker decides
 * whether it can be used. The ready and blocker methods expose that check, and ask repeats it so
 * it can abort early. When the model is usable, ask builds a new tool list and AgentLoop for that
 * call alone, so no loop state is kept between calls.
 */
package dev.beldevio.mobile.data.agent

import android.content.Context
import dev.beldevio.mobile.agent.AbortReason
import dev.beldevio.mobile.agent.AgentEvent
import dev.beldevio.mobile.agent.AgentLoop
import dev.beldevio.mobile.agent.AgentOutcome
import dev.beldevio.mobile.agent.ChatMsg
import dev.beldevio.mobile.agent.CustomModelDef
import dev.beldevio.mobile.agent.LlmClient
import dev.beldevio.mobile.agent.PermissionBroker
import dev.beldevio.mobile.agent.StopFlag
import dev.beldevio.mobile.agent.ToolAsk
import dev.beldevio.mobile.agent.ToolCall
import dev.beldevio.mobile.agent.ToolKit
import dev.beldevio.mobile.agent.VaultBroker
import dev.beldevio.mobile.agent.gateAutoTools
import dev.beldevio.mobile.agent.modelBlocker
import dev.beldevio.mobile.agent.renderMemoryBlock
import dev.beldevio.mobile.domain.repo.CustomModelStore
import dev.beldevio.mobile.domain.repo.LocalAssistant
import dev.beldevio.mobile.domain.repo.LocalMemoryStore

/**
 * [LocalAssistant] that runs the agent loop on this device. Resolves the
 * single active model + its key, then builds a per-call [AgentLoop] over the
 * local toolset plus the two local memory tools.
 */
class LocalAssistantImpl(
    private val context: Context,
    private val models: CustomModelStore,
    private val memories: LocalMemoryStore,
    private val client: LlmClient,
    private val permissions: PermissionBroker,
    private val vault: VaultBroker,
) : LocalAssistant {

    /**
     * Ready exactly when blocker reports no reason.
     */
    override suspend fun ready(): Boolean = blocker() == null

    override suspend fun blocker(): String? {
        val model = activeModel()
        return modelBlocker(model)
    }

    override suspend fun ask(
        text: String,
        history: List<ChatMsg>,
        stop: StopFlag,
        confirm: suspend (ToolCall, ToolAsk) -> Boolean,
        onEvent: (AgentEvent) -> Unit,
        readOnly: Boolean,
        images: List<String>,
    ): AgentOutcome {
        val model = activeModel()
        // A blocker ends the call before any tool or loop is built, returning NOT_CONFIGURED with
        // the blocker text and an empty list.
        modelBlocker(model)?.let { reason ->
            return AgentOutcome.Aborted(AbortReason.NOT_CONFIGURED, reason, emptyList())
        }
        // In readOnly mode the whole list, memory tools included, goes through gateAutoTools.
        val tools = buildList {
            addAll(localTools(context, permissions, vault))
            addAll(memoryTools(memories))
        }.let { if (readOnly) gateAutoTools(it) else it }
        // Memories are loaded and rendered once here, so the block stays fixed for this run.
        val loop = AgentLoop(
            client = client,
            toolkit = ToolKit(tools),
            model = model,
            memoryBlock = renderMemoryBlock(memories.load()),
            confirm = confirm,
            onEvent = onEvent,
        )
        return loop.run(text, history, stop, images)
    }

    /** The active local model with its stored key attached, or null if none picked. */
    private suspend fun activeModel(): CustomModelDef? =
        models.activeId()?.let { models.withKey(it) }
}
