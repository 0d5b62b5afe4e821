package com.prisavik.studio.ui.activity

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.prisavik.studio.R

/**
 * 会员页（其页面由会员相关需求实现，这里只有入口）
 */
class VipActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vip)
    }
}
