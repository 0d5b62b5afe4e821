/*
 * Routes unlock requests through one V5UnlockFlow per BaseActivity, built with that activity's
 * HaremViewModel and started at once. A repeat call while that flow runs is ignored, the record is
 * cleared when its activity is destroyed, and the flow's operation id is copied out when a grant
 * arrives.
 */
package com.prisavik.studio.manage

import android.app.Activity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import com.prisavik.studio.ad.AdTrigger
import com.prisavik.studio.common.base.BaseActivity
import com.prisavik.studio.data.model.remote.unlock.UnlockGrant
import com.prisavik.studio.data.model.remote.unlock.V5UnlockPoint
import com.prisavik.studio.ui.dialog.V5UnlockFlow
import com.prisavik.studio.viewmodel.harem.HaremViewModel

/**
 * 统一解锁入口。
 */
object V5UnlockManager {        // 单 Activity 单解锁流程，避免同页面重复弹
    private var active: Pair<BaseActivity<*, *>, V5UnlockFlow>? = null
    /**
     * Holds the operation id of the latest grant; it is reset to empty each time a new flow
     * starts.
     */
    var lastOperationId: String = ""
        private set

    fun unlock(        // 解锁入口
        activity: Activity,
        point: V5UnlockPoint,
        aiId: Int? = null,
        resourceId: String? = null,
        adTrigger: String = AdTrigger.AI_HAREM_GAME_UNLOCK.value,
        onUnlocked: (UnlockGrant) -> Unit,
    ) {
        // Throws ClassCastException for any Activity that is not a BaseActivity.
        val base = activity as BaseActivity<*, *>
        val current = active
        if (current?.first === base && current.second.isRunning) {     // 防重：上次还在跑就忽略
            return
        }
        val vm = ViewModelProvider(base).get(HaremViewModel::class.java)
        val flow = V5UnlockFlow(base, vm, base)
        active = base to flow
        base.lifecycle.addObserver(object : DefaultLifecycleObserver {            // 界面销毁时释放当前流程
            override fun onDestroy(owner: LifecycleOwner) {
                base.lifecycle.removeObserver(this)
                // Compare by identity so that a newer flow stored for another activity is not
                // cleared.
                if (active?.first === base) {
                    active = null
                }
            }
        })
        lastOperationId = ""
        flow.unlock(
            businessCode = point.code,
            aiId = aiId,
            resourceId = resourceId?.takeIf { it.isNotBlank() } ?: aiId?.toString() ?: point.code,
            title = point.title,
            content = point.desc,
            adTrigger = adTrigger,
        ) { granted ->
            lastOperationId = flow.lastOperationId
            onUnlocked(granted)
        }
    }
}
