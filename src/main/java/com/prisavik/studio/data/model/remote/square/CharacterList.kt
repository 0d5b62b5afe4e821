package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * One character of the user's custom scene, shown as an avatar.
 */
data class CharacterList(
    @SerializedName("avatar") val avatar: String? = null
)
