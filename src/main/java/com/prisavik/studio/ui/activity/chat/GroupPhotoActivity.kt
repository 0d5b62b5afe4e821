package com.prisavik.studio.ui.activity.chat

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.prisavik.studio.R

/**
 * 与角色合照（其页面由合照相关需求实现，这里只有入口），extra_ai_role_id 为角色 id
 */
class GroupPhotoActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_photo)
    }
}
