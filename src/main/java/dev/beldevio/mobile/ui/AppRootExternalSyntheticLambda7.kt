/*
 * Holds a context, a view model, two result launchers and a state holder, and hands them unchanged
 * to appRootLambda7 each time it is invoked.
 */
package dev.beldevio.mobile.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import dev.beldevio.mobile.state.HomeViewModel

// Captures the AppRoot state and forwards the call to the matching AppRoot handler.
class AppRootExternalSyntheticLambda7(
    val context: Context,
    val model: HomeViewModel,
    val launcher: ManagedActivityResultLauncher<*, *>,
    val launcher2: ManagedActivityResultLauncher<*, *>,
    val state: MutableState<*>
) : () -> Any? {
    /**
     * Every call passes the same captured references and returns appRootLambda7's result as is.
     */
    override fun invoke(): Any? {
        return appRootLambda7(context, model, launcher, launcher2, state)
    }
}
