package com.prisavik.studio.data.model.remote.ad

import com.google.gson.annotations.SerializedName

/**
 * 广告展示配置（前置广告页、开屏图等）；statusType 为 "3" 时按风控与会员状态决定是否进前置广告页
 */
data class AdData(
    @SerializedName("numberOfAds") var numberOfAds: Int? = null,
    @SerializedName("statusType") var statusType: String? = null,
    @SerializedName("openScreenImage") var openScreenImage: String? = null,
    @SerializedName("imageJson") var imageJson: String? = null,
    @SerializedName("progressImageJson") var progressImageJson: String? = null,
    @SerializedName("imageAdCountJson") var imageAdCountJson: String? = null,
    @SerializedName("titleOfAds") var titleOfAds: String? = null,
    @SerializedName("isMinor") var isMinor: String? = null,
    @SerializedName("buttonCooldown") var buttonCooldown: Long? = null,
    @SerializedName("floatingTrafficDownloadUrl") var floatingTrafficDownloadUrl: String? = null,
    @SerializedName("floatingTrafficIcon") var floatingTrafficIcon: String? = null,
    @SerializedName("adultPromptText") var adultPromptText: String? = null
)
