/*
 * Pairs the system section and the advertisement section of one configuration response, and either
 * may be null.
 */
package com.prisavik.studio.data.model.remote.system

import com.google.gson.annotations.SerializedName
import com.prisavik.studio.data.model.remote.ad.AdData

data class AllConfigData(
    @SerializedName("sys") val sys: SystemInfoData?,
    @SerializedName("advertisement") val advertisement: AdData?
)
