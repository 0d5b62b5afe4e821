/*
 * Request phase: loading, success, or error with an optional message.
 */
package com.prisavik.studio.common.base

/** 请求状态 */
sealed class LoadingState {
    object Loading : LoadingState()
    object Success : LoadingState()
    data class Error(val message: String?) : LoadingState()
}
