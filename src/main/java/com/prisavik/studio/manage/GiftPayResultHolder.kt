/*
 * Holds a process-wide gift payment result as LiveData, which is null after reset.
 */
package com.prisavik.studio.manage

import androidx.lifecycle.MutableLiveData

/** 全局持有支付结果，reset 后为 null */
object GiftPayResultHolder {
    val result = MutableLiveData<Boolean>()
    fun reset() { result.value = null }
}
