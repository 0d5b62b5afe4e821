package com.prisavik.studio.data.model.remote.role

/**
 * 朋友圈列表展示用的一条动态；lock：无图为空，"1" 模糊待解锁，"0" 已解锁
 */
data class Moments(
    val id: Int = 0,
    val aiId: Long? = null,
    val aiName: String? = null,
    val avatar: String? = null,
    val content: String? = null,
    val imageUrls: String? = null,
    val publishTime: String = "",
    val replied: Boolean = false,
    var lock: String? = null,
    val invited: Boolean = false,
    val contentBlurred: Boolean = false,
    var liked: Boolean = false,
    var likeCount: Int = 0,
    var likeNicknames: List<String> = emptyList(),
    val comments: List<MomentComment> = emptyList()
)
