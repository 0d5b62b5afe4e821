package com.prisavik.studio.ui.adapter.role

import android.net.Uri

/**
 * 待发布的一张图片：选中即开始上传，成功后 url 为上传后的地址
 */
data class PostImage(
    val uri: Uri,
    var url: String? = null,
    var uploading: Boolean = true,
    var failed: Boolean = false
)
