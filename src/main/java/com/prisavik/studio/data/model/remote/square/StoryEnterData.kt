package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * The room opened for a story; 0 or below means it was not created.
 */
data class StoryEnterData(
    @SerializedName("roomId") val roomId: Int = 0
)
