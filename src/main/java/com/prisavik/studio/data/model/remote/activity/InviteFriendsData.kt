package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 我邀请的好友 */
data class InviteFriendsData(
    @SerializedName("friends") val friends: List<InviteUserData> = emptyList()
)
