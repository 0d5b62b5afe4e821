package com.prisavik.studio.data.model.remote.harem

import com.google.gson.annotations.SerializedName

/** 共沐莲池：浴桶图；gender 0 男 1 女（服务端口径） */
data class HaremBathData(
    @SerializedName("imageUrl") val imageUrl: String? = null,
    @SerializedName("gender") val gender: Int = 1,
    @SerializedName("needWipe") val needWipe: Boolean = false,
    @SerializedName("roleAlbumImage") val roleAlbumImage: Boolean = false
)
