package com.prisavik.studio.data.api

/** fieldCode：NICKNAME 或 AVATAR */
data class ProfileEditOptionsRequest(
    val fieldCode: String
)
