package com.prisavik.studio.data.model.remote.backpack

import com.google.gson.annotations.SerializedName

/** 装扮 / 取消装扮后的状态 */
data class AvatarFrameEquipData(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("equipped") val equipped: Boolean = false
)
