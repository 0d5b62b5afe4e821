/*
 * Wraps a function as a LiveData Observer. Equality and hash follow the wrapped function, so
 * adapters around the same function compare equal.
 */
package com.prisavik.studio.ui.activity.role

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

/**
 * 观察者适配器
 * 把函数包装成 Observer 给 LiveData 使用
 */
internal class RoleCenterObserverAdapter(
    private val function: (Any?) -> Unit
) : Observer<Any?>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> = function
    override fun equals(other: Any?): Boolean {
        return if (other is Observer<*> && other is FunctionAdapter) {
            // This matches any Observer that is also a FunctionAdapter with an equal delegate.
            this.functionDelegate == other.functionDelegate
        } else false
    }

    override fun hashCode(): Int = functionDelegate.hashCode()

    override fun onChanged(value: Any?) {
        function.invoke(value)
    }
}
