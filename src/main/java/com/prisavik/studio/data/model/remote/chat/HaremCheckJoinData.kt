package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * 加入后宫前的检查：已加入，或宫殿已满需先扩充。
 */
data class HaremCheckJoinData(
    @SerializedName("alreadyJoined") val alreadyJoined: Boolean = false,
    @SerializedName("needExpand") val needExpand: Boolean = false
)
