package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * One tag option; also a child of PlazaTagParentData.
 */
data class PlazaTagOptionsData(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("tagName") val tagName: String = ""
)
