package com.prisavik.studio.data.model.remote.square

import com.google.gson.annotations.SerializedName

/**
 * One story card. roomId is 0 until the user has entered the story; then the card opens that
 * room instead of the role selection.
 */
data class StoryListData(
    @SerializedName("storyId") val storyId: Long = 0,
    @SerializedName("roomId") val roomId: Int = 0,
    @SerializedName("storyName") val storyName: String? = null,
    @SerializedName("introduction") val introduction: String? = null,
    @SerializedName("coverUrl") val coverUrl: String? = null,
    @SerializedName("heatValue") val heatValue: Int = 0,
    @SerializedName("tagNames") val tagNames: List<String> = emptyList()
)
