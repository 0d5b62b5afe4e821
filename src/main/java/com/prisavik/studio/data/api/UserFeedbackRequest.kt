package com.prisavik.studio.data.api

/** 用户反馈：想要的角色、场景、名人 */
data class UserFeedbackRequest(
    val aiTask: String,
    val interactiveScene: String,
    val chatCelebrity: String
)
