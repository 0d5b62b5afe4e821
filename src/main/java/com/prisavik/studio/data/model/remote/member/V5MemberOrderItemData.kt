package com.prisavik.studio.data.model.remote.member

import com.google.gson.annotations.SerializedName

/** 一条会员/充值订单 */
data class V5MemberOrderItemData(
    @SerializedName("orderNo") val orderNo: String = "",
    @SerializedName("packageName") val packageName: String = "",
    @SerializedName("amount") val amount: Double = 0.0,
    @SerializedName("orderTime") val orderTime: String? = null,
    @SerializedName("payTime") val payTime: String? = null,
    @SerializedName("statusName") val statusName: String = "",
    @SerializedName("comicRechargeUserId") val comicRechargeUserId: String? = null
)
