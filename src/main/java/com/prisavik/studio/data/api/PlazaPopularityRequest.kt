package com.prisavik.studio.data.api

/**
 * Paged body for plazaPopularity and multiSceneList. The square page sends one tagId, the home
 * tabs send tagIds; whichever is not used stays null.
 */
data class PlazaPopularityRequest(
    val pageNo: Int,
    val pageSize: Int,
    val tagId: Int? = null,
    val tagIds: List<Int>? = null
)
