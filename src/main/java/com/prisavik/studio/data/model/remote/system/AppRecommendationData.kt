/*
 * Carries one recommended app's icon, title, description and link as strings read by Gson, each
 * null when its key is missing.
 */
package com.prisavik.studio.data.model.remote.system

import com.google.gson.annotations.SerializedName

data class AppRecommendationData(
    @SerializedName("recommendIcon") val recommendIcon: String? = null,
    @SerializedName("recommendTitle") val recommendTitle: String? = null,
    @SerializedName("recommendDescription") val recommendDescription: String? = null,
    @SerializedName("recommendUrl") val recommendUrl: String? = null
)
