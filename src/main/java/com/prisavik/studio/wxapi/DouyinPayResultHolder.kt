package com.prisavik.studio.wxapi

import androidx.lifecycle.MutableLiveData

/** 抖音支付结果（errCode：0 成功，-2 取消，其余失败），reset 后为 null */
object DouyinPayResultHolder {
    val result = MutableLiveData<Int?>()
    fun reset() { result.value = null }
}
