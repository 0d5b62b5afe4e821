package com.prisavik.studio.douyinapi

import com.prisavik.studio.wxapi.DYPayEntryBaseActivity

// 抖音支付回调入口
class DYPayEntryActivity : DYPayEntryBaseActivity()
