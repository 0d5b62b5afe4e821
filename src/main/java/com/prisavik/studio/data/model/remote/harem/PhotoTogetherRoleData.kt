package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 可参与合影的角色 */
data class PhotoTogetherRoleData(
    @SerializedName("aiRoleId") val aiRoleId: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null
)
