/*
 * Request body for chatModeUnlock; isFree is sent as 0 unless the caller sets it.
 */
package com.prisavik.studio.data.api

data class ChatModeUnlockRequest(
    val aiId: Int,
    val groupId: String,
    val chatMode: Int,
    val isFree: Int = 0
)
