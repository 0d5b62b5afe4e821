/*
 * Wraps a Kotlin function as a lifecycle Observer, passing each value it receives straight to that
 * function.
 */
package com.prisavik.studio.ui.fragment.search

import androidx.lifecycle.Observer

import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(private val function: (T) -> Unit) : Observer<T>, FunctionAdapter {
    override fun onChanged(value: T) {
        function(value)
    }

    override fun getFunctionDelegate(): Function<*> = function

    /**
     * Two observers are equal when they wrap the same function, so a new wrapper around one lambda
     * matches an earlier one.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }
}
