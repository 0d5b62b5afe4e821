package com.prisavik.studio.data.model.remote.ranking

import com.google.gson.annotations.SerializedName

/** 亲密度榜的一行 */
data class RankingData(
    @SerializedName("rankNo") val rankNo: Int = 0,
    @SerializedName("userId") val userId: String? = null,
    @SerializedName("userNickname") val userNickname: String? = null,
    @SerializedName("avatarUrl") val avatarUrl: String? = null,
    @SerializedName("intimacyValue") val intimacyValue: Int = 0
)

/** 某个角色的亲密度榜：myRankNo "0" 或空为未上榜 */
data class RankingResultData(
    @SerializedName("myRankNo") val myRankNo: String? = null,
    @SerializedName("myIntimacyValue") val myIntimacyValue: String? = null,
    @SerializedName("topList") val topList: MutableList<RankingData> = mutableListOf()
)
