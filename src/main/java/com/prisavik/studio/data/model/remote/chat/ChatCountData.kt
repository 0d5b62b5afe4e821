package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * Turns left in a scene chat room; the screens count down from 30.
 */
data class ChatCountData(
    @SerializedName("remainTimes") val remainTimes: Int = 0
)
