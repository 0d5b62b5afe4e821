package com.prisavik.studio.data.api

/**
 * One chat message, both as a bubble in the lists and as an item of ChatCompletionsRequest.
 * role is "user", "assistant", "system" or "details". messageType 2 marks a refreshed question and
 * 3 an AI transfer; contentType 2 marks a user transfer. Null fields are left out of the JSON.
 */
data class MessageListRequest(
    val role: String,
    val content: String? = null,
    val msgId: String? = null,
    val imageUrl: String? = null,
    val messageType: Int? = null,
    val contentType: Int? = null,
    val voiceUrl: String? = null,
    val transferAmount: Double? = null,
    val transferRemark: String? = null,
    val transferReceiveStatus: Int? = null,
    val chatRoomPrice: Int? = null
) {
    /**
     * The transfer bubble form with snake_case names, as MainChatActivity builds it. The content
     * is empty.
     */
    constructor(
        role: String,
        voiceUrl: String?,
        content_type: Int?,
        transfer_amount: Double?,
        transfer_remark: String?,
        chat_room_price: Int?
    ) : this(
        role = role,
        content = "",
        contentType = content_type,
        voiceUrl = voiceUrl,
        transferAmount = transfer_amount,
        transferRemark = transfer_remark,
        chatRoomPrice = chat_room_price
    )
}
