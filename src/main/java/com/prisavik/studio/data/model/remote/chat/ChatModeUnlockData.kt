/*
 * Holds the single chat's current reply mode and the modes it has unlocked.
 */
package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * 单聊回复模式：chatMode 为当前模式（1 普通、2 无限制、3 爱意），unlockedModes 为已解锁的模式。
 */
data class ChatModeUnlockData(
    @SerializedName("chatMode") val chatMode: Int = 1,
    @SerializedName("chatModeName") val chatModeName: String? = null,
    @SerializedName("unlockedModes") val unlockedModes: List<Int> = listOf(1)
) {
    /**
     * With the default list, only mode 1 counts as unlocked.
     */
    fun isUnlocked(mode: Int): Boolean = mode in unlockedModes
}
