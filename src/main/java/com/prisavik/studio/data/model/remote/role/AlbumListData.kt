package com.prisavik.studio.data.model.remote.role

import com.google.gson.annotations.SerializedName

/**
 * 私密相册的一张照片；未解锁时 imageUrl 为模糊图
 */
data class AlbumListData(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("unlocked") val unlocked: Boolean? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null
)
