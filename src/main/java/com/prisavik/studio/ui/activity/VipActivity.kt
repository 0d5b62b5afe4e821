package com.prisavik.studio.ui.activity

/**
 * 会员页的旧入口，与 VipNewActivity 相同
 */
class VipActivity : VipNewActivity()
