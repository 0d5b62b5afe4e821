/*
 * Holds the intimacy settings as read from JSON: the stages, a count the caller may overwrite, the
 * single companion duration in minutes and the description text.
 */
package com.prisavik.studio.data.model.remote.system

import com.google.gson.annotations.SerializedName

/** 亲密度配置：各阶段、陪伴单次时长（分钟）与说明 */
data class IntimacyConfigData(
    @SerializedName("stages") val stages: List<IntimacyStageData>? = null,
    @SerializedName("undoneCount") var undoneCount: Int? = null,
    @SerializedName("companionSingleDuration") val companionSingleDuration: Int = 0,
    @SerializedName("intimacyDescription") val intimacyDescription: String? = null
)

/**
 * A stage starts at minValue; threshold returns that same number, so a stage with minValue 100 is
 * reached at intimacy 100.
 */
data class IntimacyStageData(
    @SerializedName("level") val level: Int = 0,
    @SerializedName("name") val name: String? = null,
    @SerializedName("minValue") val minValue: Int = 0
) {
    /** 进入该阶段所需的亲密度 */
    val threshold: Int get() = minValue
}
