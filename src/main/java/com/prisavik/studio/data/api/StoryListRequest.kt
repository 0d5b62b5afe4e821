/*
 * Story list request whose tagIds stays null unless tags are passed.
 */
package com.prisavik.studio.data.api

data class StoryListRequest(
    val tagIds: List<Int>? = null
)
