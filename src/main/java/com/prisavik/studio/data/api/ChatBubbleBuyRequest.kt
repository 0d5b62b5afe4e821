package com.prisavik.studio.data.api

/**
 * Body for chatBubblePurchase (scopeType null) and chatBubbleEquip. scopeType "ROLE" equips the
 * bubble for aiId only, "GLOBAL" for every role.
 */
data class ChatBubbleBuyRequest(
    val cosmeticCode: String,
    val aiId: Long,
    val scopeType: String? = null
)
