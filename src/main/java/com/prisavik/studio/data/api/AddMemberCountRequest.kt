package com.prisavik.studio.data.api

data class AddMemberCountRequest(
    val memberType: String?
)
