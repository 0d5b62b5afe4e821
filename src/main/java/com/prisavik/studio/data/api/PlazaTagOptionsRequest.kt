package com.prisavik.studio.data.api

/**
 * Body for plazaTagOptions. tab is "popularity", "multi_scene" or "story".
 */
data class PlazaTagOptionsRequest(
    val tab: String
)
