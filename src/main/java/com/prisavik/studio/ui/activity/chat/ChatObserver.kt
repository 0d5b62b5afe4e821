/*
 * Wraps a lambda as an Observer<Any?> and passes each changed value, null included, straight to
 * it.
 */
package com.prisavik.studio.ui.activity.chat

import androidx.lifecycle.Observer

/** 使用lambda函数(Observer接口类) **/
class ChatObserver(private val function: (m: Any?) -> Unit) : Observer<Any?> {
    override fun onChanged(t: Any?) {
        function.invoke(t)
    }

    // 以包装的函数判断相等
    override fun equals(other: Any?): Boolean {
        // Wrappers are equal when their functions compare equal, so two wrappers around one
        // function value match.
        return other is ChatObserver && function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }

}
