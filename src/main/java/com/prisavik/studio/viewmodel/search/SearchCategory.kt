/*
 * These are the categories search sends by constant name.
 */
package com.prisavik.studio.viewmodel.search

/**
 * 搜索分类：人气角色、多人场景、剧情
 */
enum class SearchCategory {
    POPULARITY,
    MULTI_SCENE,
    PLOT_STORY
}
