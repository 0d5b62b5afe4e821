/*
 * Wraps a one-argument function as a LiveData Observer, passing each changed value straight to it.
 * Equality and hash come from the wrapped function, so two wrappers around the same function count
 * as one observer when it is removed.
 */
package com.prisavik.studio.ui.activity

import androidx.lifecycle.Observer
import kotlin.Function
import kotlin.jvm.internal.FunctionAdapter

internal class ChatActivityObserver(private val function: Function1<Any?, Unit>) :
    Observer<Any?>, FunctionAdapter {

        override fun equals(other: Any?): Boolean {
            return  if (other is Observer<*> && other is FunctionAdapter) {
                functionDelegate == other.functionDelegate
            } else false
        }

        override fun getFunctionDelegate(): Function<*> = function

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }
}
