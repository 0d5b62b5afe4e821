package com.prisavik.studio.wxapi

import androidx.lifecycle.MutableLiveData

/** 微信支付结果（errCode：0 成功，-2 取消，其余失败），reset 后为 null */
object WechatPayResultHolder {
    val result = MutableLiveData<Int?>()
    fun reset() { result.value = null }
}
