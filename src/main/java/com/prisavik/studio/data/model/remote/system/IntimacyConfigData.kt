package com.prisavik.studio.data.model.remote.system

import com.google.gson.annotations.SerializedName

/** 亲密度配置：各阶段、陪伴单次时长（秒）与说明 */
data class IntimacyConfigData(
    @SerializedName("stages") val stages: List<IntimacyStageData>? = null,
    @SerializedName("undoneCount") var undoneCount: Int? = null,
    @SerializedName("companionSingleDuration") val companionSingleDuration: Int? = null,
    @SerializedName("intimacyDescription") val intimacyDescription: String? = null
)

data class IntimacyStageData(
    @SerializedName("level") val level: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("minValue") val minValue: Int = 0
)
