package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * A first-level tag and its second-level tags.
 */
data class PlazaTagParentData(
    @SerializedName("id") val id: Int = 0,
    @SerializedName("tagName") val tagName: String = "",
    @SerializedName("children") val children: List<PlazaTagOptionsData> = emptyList()
)
