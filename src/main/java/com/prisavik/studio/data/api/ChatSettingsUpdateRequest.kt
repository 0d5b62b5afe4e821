package com.prisavik.studio.data.api

/**
 * Body for chatSettingsUpdate. Only the changed setting is given; the others stay null and are
 * left out of the JSON.
 */
data class ChatSettingsUpdateRequest(
    val aiRoleId: Long,
    val voiceType: String? = null,
    val backgroundMusicEnabled: Boolean? = null
)
