package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * The tag tree of one tab. Callers read it through getParents(), which never returns null.
 */
data class PlazaTagOptionsTreeData(
    @SerializedName("parents") private val parentList: List<PlazaTagParentData>? = null
) {
    fun getParents(): List<PlazaTagParentData> = parentList.orEmpty()
}
