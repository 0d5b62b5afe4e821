/*
 * Describes one advertising configuration record read by Gson, each property bound to the JSON key
 * of the same name; kuaiVideoId is a Long while the other IDs are strings.
 */
package com.prisavik.studio.data.model.remote.system

import com.google.gson.annotations.SerializedName

/**
 * Because every parameter has a default, Kotlin adds a no-argument constructor, so Gson leaves
 * absent keys at null, 0 or false.
 */
data class AD(
    @SerializedName("id") val id: String? = null,
    @SerializedName("appId") val appId: String? = null,
    @SerializedName("feedId") val feedId: String? = null,
    @SerializedName("appName") val appName: String? = null,
    @SerializedName("bannerId") val bannerId: String? = null,
    @SerializedName("splashId") val splashId: String? = null,
    @SerializedName("packageName") val packageName: String? = null,
    @SerializedName("interstitialId") val interstitialId: String? = null,
    @SerializedName("rewardId") val rewardId: String? = null,
    @SerializedName("drawAd") val drawAd: String? = null,
    @SerializedName("kuaiAppId") val kuaiAppId: String? = null,
    @SerializedName("takuKey") val takuKey: String? = null,
    @SerializedName("kuaiVideoId") val kuaiVideoId: Long = 0,
    @SerializedName("motivateSum") val motivateSum: Int = 0,
    @SerializedName("motivateNum") val motivateNum: Int = 0,
    @SerializedName("adBool") val adBool: Boolean = false,
    @SerializedName("adType") val adType: Boolean = false,
    @SerializedName("randomProportion") val randomProportion: Int = 0,
    @SerializedName("grouping") val grouping: Any? = null
)
