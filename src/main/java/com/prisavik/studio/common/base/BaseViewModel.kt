/*
 * Shared ViewModel base. launchRequest runs a suspend block in viewModelScope and reports progress
 * through loadingState, business failures through apiException (which BaseActivity observes) and
 * messages through onError. launchWork and behaviorAdd run background work whose failure is only
 * logged.
 */
package com.prisavik.studio.common.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prisavik.studio.common.utils.LogUtil
import com.prisavik.studio.data.exception.ApiException
import com.prisavik.studio.data.repository.BehaviorRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * ViewModel 基类：请求在 viewModelScope 中执行，失败写入 errorState / apiException
 */
open class BaseViewModel : ViewModel() {

    val errorState = MutableLiveData<String?>()
    val apiException = MutableLiveData<ApiException>()
    val loadingState = MutableLiveData<LoadingState>()

    private val behaviorRepository by lazy { BehaviorRepository() }

    /**
     * 执行请求：业务异常同时写入 apiException，再把消息交给 onError
     */
    fun launchRequest(
        block: suspend () -> Unit,
        onError: (String) -> Unit = { errorState.value = it }
    ): Job = viewModelScope.launch {
        // viewModelScope runs on the main dispatcher, so the LiveData can be set directly.
        loadingState.value = LoadingState.Loading
        try {
            block()
            loadingState.value = LoadingState.Success
        } catch (e: ApiException) {
            LogUtil.e("BaseViewModel", "api error ${e.code}: ${e.msg}")
            loadingState.value = LoadingState.Error(e.msg)
            // Set even when the caller passes its own onError, so BaseActivity still handles codes
            // such as 520.
            apiException.value = e
            onError(e.msg ?: "请求失败")
        } catch (e: Exception) {
            // Cancellation is rethrown so a cleared ViewModel does not report it as a network
            // error.
            if (e is kotlinx.coroutines.CancellationException) throw e
            LogUtil.e("BaseViewModel", "request error: ${e.message}")
            loadingState.value = LoadingState.Error(e.message)
            onError(e.message ?: "网络异常，请稍后重试")
        }
    }

    /** 不关心结果的后台任务，失败只记日志 */
    fun launchWork(name: String, block: suspend () -> Unit): Job = viewModelScope.launch {
        try {
            block()
        } catch (e: Exception) {
            if (e is kotlinx.coroutines.CancellationException) throw e
            LogUtil.e("BaseViewModel", "$name failed: ${e.message}")
        }
    }

    /**
     * 行为埋点，失败不影响页面
     */
    fun behaviorAdd(
        trigger: String,
        type: String,
        aiId: String,
        aiName: String,
        btName: String,
        buttonName: String,
        userInteractionName: String,
        pageName: String,
        pageParam: String
    ) {
        launchWork("behaviorAdd") {
            behaviorRepository.behaviorAdd(
                trigger, type, aiId, aiName, btName, buttonName, userInteractionName, pageName, pageParam
            )
        }
    }

    companion object {
        /** 这些业务码由页面统一处理（如 520 心动币不足），调用处不必再提示 */
        fun isGloballyHandledError(code: Int): Boolean = code == 520 || code == 511
    }
}
