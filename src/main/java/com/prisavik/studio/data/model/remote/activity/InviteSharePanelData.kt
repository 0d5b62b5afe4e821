package com.prisavik.studio.data.model.remote.activity

import com.google.gson.annotations.SerializedName

/** 邀请分享面板：邀请码与落地页 */
data class InviteSharePanelData(
    @SerializedName("inviteCode") val inviteCode: String? = null,
    @SerializedName("landingUrl") val landingUrl: String? = null
)
