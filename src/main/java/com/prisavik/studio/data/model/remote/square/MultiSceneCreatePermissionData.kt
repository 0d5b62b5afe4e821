package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * created is true once the user has a custom scene, which is then fetched with myCustom.
 */
data class MultiSceneCreatePermissionData(
    @SerializedName("created") val created: Boolean = false
)
