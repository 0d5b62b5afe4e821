/*
 * Request body for aiChatAdd, sending the chosen sceneId with the character's aiId.
 */
package com.prisavik.studio.data.api

data class ChatAddRequest(
    val sceneId: String,
    val aiId: String
)
