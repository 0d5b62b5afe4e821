/*
 * Receives the payment callback and copies errCode into DouyinPayResultHolder, defaulting to -2
 * when the intent or the extra is absent. It then closes itself at once.
 */
package com.prisavik.studio.wxapi

import android.app.Activity
import android.os.Bundle

/**
 * 抖音支付回调页：读回调里的 errCode（没有按取消）交给 DouyinPayResultHolder，随即关闭
 */
open class DYPayEntryBaseActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DouyinPayResultHolder.result.value = intent?.getIntExtra("errCode", -2) ?: -2
        finish()
    }
}
