/*
 * Wraps a Kotlin lambda as a LiveData Observer that passes on each value it gets, including null.
 */
package com.prisavik.studio.ui.activity.chat

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class LiveDataObserverAdapter<T>(
    private val function: (T?) -> Unit
) : Observer<T?>, FunctionAdapter {
    override fun onChanged(value: T?) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    // Adapters wrapping the same function are considered equal
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            // Equality and hash both come from the wrapped function, so two adapters around the
            // same lambda match each other in maps and observer lookups.
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
