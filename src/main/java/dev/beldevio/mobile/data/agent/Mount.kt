/*
 * Tags a vault mount attempt as Ready with a live root, or as Stop with a result meant for the
 * model.
 */
package dev.beldevio.mobile.data.agent

import dev.beldevio.mobile.agent.ToolResult
import dev.beldevio.mobile.agent.TreeRoot
import dev.beldevio.mobile.data.store.VaultGrant

/**
 * Outcome of mounting a vault folder: either a live [TreeRoot] for its
 * [VaultGrant], or a [ToolResult] to hand back to the model instead.
 */
internal sealed interface Mount {
    data class Ready(val grant: VaultGrant, val root: TreeRoot) : Mount

    /**
     * Nothing was mounted, and the result is returned as it is.
     */
    data class Stop(val result: ToolResult) : Mount
}
