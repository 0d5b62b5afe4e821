package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * 陪伴任务剩余次数，0 表示今日已领完。
 */
data class UndoneCountData(
    @SerializedName("undoneCount") val undoneCount: Int = 0
)
