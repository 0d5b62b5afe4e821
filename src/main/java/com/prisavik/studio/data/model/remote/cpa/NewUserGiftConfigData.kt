package com.prisavik.studio.data.model.remote.cpa

import com.google.gson.annotations.SerializedName

/** 新人礼包赠送的角色：按用户性别取，未知性别取默认 */
data class NewUserGiftConfigData(
    @SerializedName("maleCharacterId") val maleCharacterId: Long? = null,
    @SerializedName("femaleCharacterId") val femaleCharacterId: Long? = null,
    @SerializedName("defaultCharacterId") val defaultCharacterId: Long? = null
)
