package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * A custom role as create, list and update return it. The screens only compare its id with the
 * role id they hold, so id is a String.
 */
data class CustomRoleCreateData(
    @SerializedName("id") val id: String = ""
)
