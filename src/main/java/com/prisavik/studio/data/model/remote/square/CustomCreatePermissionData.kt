package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * Whether creating a custom role still needs an unlock (ads or coins) first.
 */
data class CustomCreatePermissionData(
    @SerializedName("needUnlock") val needUnlock: Boolean = false
)
