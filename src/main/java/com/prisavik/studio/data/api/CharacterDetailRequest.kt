/*
 * Request body for characterDetail, naming the character by its numeric aiId.
 */
package com.prisavik.studio.data.api

data class CharacterDetailRequest(
    val aiId: Int
)
