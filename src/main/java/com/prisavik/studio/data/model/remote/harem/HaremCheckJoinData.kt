package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/**
 * 加入后宫前的检查：已在后宫，或宫殿已满需先扩建
 */
data class HaremCheckJoinData(
    @SerializedName("alreadyJoined") val alreadyJoined: Boolean = false,
    @SerializedName("needExpand") val needExpand: Boolean = false
)
