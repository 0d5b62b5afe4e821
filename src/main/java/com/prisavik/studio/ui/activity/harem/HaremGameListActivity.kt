package com.prisavik.studio.ui.activity.harem

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.prisavik.studio.R

/**
 * 后宫玩法列表（其页面由后宫相关需求实现，这里只有入口）
 */
class HaremGameListActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_harem_game_list)
    }

    companion object {
        fun start(context: Context, aiId: Int, name: String?, avatar: String?) {
            context.startActivity(
                Intent(context, HaremGameListActivity::class.java)
                    .putExtra("aiId", aiId)
                    .putExtra("aiName", name)
                    .putExtra("aiAvatar", avatar)
            )
        }
    }
}
