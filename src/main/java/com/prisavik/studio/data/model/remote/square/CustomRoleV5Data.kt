package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * Result of customRoleCreateV5: the new role's id.
 */
data class CustomRoleV5Data(
    @SerializedName("id") val id: String? = null
)
