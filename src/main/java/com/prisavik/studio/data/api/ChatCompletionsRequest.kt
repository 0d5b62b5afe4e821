/*
 * Request body for chatCompletions, which returns a raw streamed ResponseBody; every field,
 * including stream, must be passed explicitly.
 */
package com.prisavik.studio.data.api

data class ChatCompletionsRequest(
    val aiAdConfigId: String,
    val messages: List<MessageListRequest>,
    val model: String,
    val chatScene: String,
    val currentStage: String,
    val stream: Boolean ,
    val chatId: String,
    val recordId: String
)
