package com.prisavik.studio.data.api

/**
 * Body carrying only the role config id as the screens hold it (a String), for dressChangeGet,
 * getUndoneCount, haremCheckJoin and privateAlbumList.
 */
data class AiIdRequest(
    val aiId: String
)
