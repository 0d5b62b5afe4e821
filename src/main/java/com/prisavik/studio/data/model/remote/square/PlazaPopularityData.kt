package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * One role card of the square lists. bigImage may be an .mp4, whose first frame the cards show.
 * joinedHarem is a var: the lists mark it after a harem join.
 */
data class PlazaPopularityData(
    @SerializedName("aiId") val aiId: Int = 0,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("bigImage") val bigImage: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("popularity") val popularity: Int? = null,
    @SerializedName("tags") val tags: List<String> = emptyList(),
    @SerializedName("joinedHarem") var joinedHarem: Boolean = false
)
