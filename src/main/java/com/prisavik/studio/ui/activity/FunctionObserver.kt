/*
 * Adapts a Kotlin function into a LiveData Observer that passes each onChanged value to it.
 * Equality and hash code come from the wrapped function through FunctionAdapter, so two wrappers
 * around the same function compare equal.
 */
package com.prisavik.studio.ui.activity

import androidx.lifecycle.Observer

import kotlin.Function
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T>(private val function: Function1<T, Unit>) : Observer<T>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = function

    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            this.functionDelegate == other.functionDelegate
        } else false
    }

    override fun hashCode(): Int = this.functionDelegate.hashCode()

    override fun onChanged(t: T) = function.invoke(t)
}
