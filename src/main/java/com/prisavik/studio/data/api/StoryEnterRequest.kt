/*
 * Single-field body keyed by storyId, shared by storyDetail and storyEnter.
 */
package com.prisavik.studio.data.api

data class StoryEnterRequest(
    val storyId: String
)
