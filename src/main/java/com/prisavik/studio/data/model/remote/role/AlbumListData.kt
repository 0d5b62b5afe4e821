package com.prisavik.studio.data.model.remote.role

import com.google.gson.annotations.SerializedName

/**
 * 私密相册中的一张图；只有已解锁的图可以用作换装背景。
 */
data class AlbumListData(
    @SerializedName("id") val id: Int? = null,
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("unlocked") val unlocked: Boolean = false
)
