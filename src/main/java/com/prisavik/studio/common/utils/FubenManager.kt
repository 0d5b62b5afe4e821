/*
 * Keeps the last dungeon status in memory and derives the current config from its storyId;
 * role-selection marks are written to shared preferences per story.
 */
package com.prisavik.studio.common.utils

import android.content.Context
import com.prisavik.studio.data.model.remote.harem.HaremDungeonConfigData
import com.prisavik.studio.data.model.remote.harem.HaremDungeonStatusData

/**
 * 限时副本（fuben）的本地状态：最近一次的开放状态与本期剧情，以及哪些剧情已选过角色（存 SP）
 */
object FubenManager {

    private const val SP_ROLES_SELECTED = "FUBEN_ROLES_SELECTED_"

    /**
     * Volatile so a status set on one thread is seen by readers on another.
     */
    @Volatile
    private var status: HaremDungeonStatusData? = null

    /** 记下服务端返回的副本状态；为空时保留上一次的 */
    fun updateStatus(context: Context, data: HaremDungeonStatusData?) {
        if (data == null) return
        status = data
        LogUtil.d("FubenManager", "status open=${data.open} storyId=${data.storyId} remain=${data.remainSeconds}s")
    }

    /** 本期副本配置（来自最近一次状态）；还没取到状态时为空 */
    fun config(): HaremDungeonConfigData? = status?.storyId?.let { HaremDungeonConfigData(storyId = it) }

    /** 该剧情已完成选角 */
    fun markRolesSelected(context: Context, storyId: String) {
        // Key example: storyId "12" gives "FUBEN_ROLES_SELECTED_12".
        SpUtil.putBoolean(context, SP_ROLES_SELECTED + storyId, true)
    }
}
