package com.prisavik.studio.data.model.remote.chat

import com.google.gson.annotations.SerializedName

/**
 * 专属身份：专属称呼、背景人设、人物关系，后两项需看广告解锁
 */
data class IdentitySaveData(
    @SerializedName("exclusiveName") val exclusiveName: String? = null,
    @SerializedName("bgPersona") val bgPersona: String? = null,
    @SerializedName("roleRelation") val roleRelation: String? = null,
    @SerializedName("bgPersonaUnlocked") val bgPersonaUnlocked: Boolean = false,
    @SerializedName("roleRelationUnlocked") val roleRelationUnlocked: Boolean = false
)
