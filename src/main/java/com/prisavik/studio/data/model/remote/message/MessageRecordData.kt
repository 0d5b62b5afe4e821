package com.prisavik.studio.data.model.remote.message

import com.google.gson.annotations.SerializedName

/** 消息列表的一条：与某个角色的最近聊天 */
data class MessageRecordData(
    @SerializedName("aiId") val aiId: Int? = null,
    @SerializedName("aiName") val aiName: String? = null,
    @SerializedName("avatar") val avatar: String? = null,
    @SerializedName("lastMessage") val lastMessage: String? = null,
    @SerializedName("lastTime") val lastTime: String? = null,
    @SerializedName("intimacyValue") val intimacyValue: Int = 0
)

/** 消息列表的一页；hasMomentUnread 为朋友圈有未读 */
data class MessageListData(
    @SerializedName("hasMomentUnread") val hasMomentUnread: Boolean = false,
    @SerializedName("records") val records: MutableList<MessageRecordData> = mutableListOf(),
    @SerializedName("total") val total: Int = 0
)
